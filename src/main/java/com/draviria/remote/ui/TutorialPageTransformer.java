/*
 * Animates tutorial pages while a ViewPager is swiped. For each page and its offset from the
 * centre, it fades and shifts individual child views, so that some stay pinned while the page
 * slides and others move out faster. Pages more than one width away are hidden. Child view lookups
 * are done once per page and cached on the page's tag, so later frames only set alpha and
 * translation values.
 */
package com.draviria.remote.ui;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.draviria.remote.phone.R;

public class TutorialPageTransformer implements ViewPager.PageTransformer {

    /**
     * Holds the child views of one tutorial page, so transformPage, which runs on every scroll
     * frame, does not search the view tree again.
     */
    private static class TutorialViews {

        private View title;
        private View text;
        private View startMainImage;
        private View midMainImage;
        private View endMainImage;
        private View listOne;
        private View listTwo;
        private View listThree;
        private View listFour;
        private View startPhoneImage;
        private View midPhoneImage;
        private View endPhoneImage;
        private View channelImage;
        private View button;

    }

    @Override
    public void transformPage(View page, float position) {
        // The tag is empty the first time a page is transformed, and the lookups below fill it
        // once.
        TutorialViews views = (TutorialViews) page.getTag();
        if(views == null) {
            views = new TutorialViews();
            views.title = page.findViewById(R.id.tutorial_title);
            views.text = page.findViewById(R.id.tutorial_text);
            views.startMainImage = page.findViewById(R.id.tutorial_start_main_image);
            views.midMainImage = page.findViewById(R.id.tutorial_mid_main_image);
            views.endMainImage = page.findViewById(R.id.tutorial_end_main_image);
            views.listOne = page.findViewById(R.id.tutorial_list_one);
            views.listTwo = page.findViewById(R.id.tutorial_list_two);
            views.listThree = page.findViewById(R.id.tutorial_list_three);
            views.listFour = page.findViewById(R.id.tutorial_list_four);
            views.startPhoneImage = page.findViewById(R.id.tutorial_start_phone_image);
            views.midPhoneImage = page.findViewById(R.id.tutorial_mid_phone_image);
            views.endPhoneImage = page.findViewById(R.id.tutorial_end_phone_image);
            views.channelImage = page.findViewById(R.id.tutorial_channel_image);
            views.button = page.findViewById(R.id.tutorial_button);

            page.setTag(views);
        }

        int pageWidth = page.getWidth();
        int pageHeight = page.getHeight();

        // ViewPager passes 0 for the centred page, -1 for the page one width to the left and 1 for
        // the page one width to the right; pages beyond that range are made fully transparent.
        if (position < -1.0f) {
            page.setAlpha(0.0f);
        } else if (position <= 0.0f) {
            // The fade factor reaches 0 a quarter of the way out: at position -0.1 it is 0.6, and
            // at -0.25 and below it is clamped to 0.
            float mult = 1.0f + 4.0f * position;
            mult = Math.max(0.0f, mult);

            page.setAlpha(1.0f);
            views.title.setAlpha(mult);
            // A translation of -position times the width cancels the pager's own scroll, so the
            // view stays in place while the page moves; the title rises by up to half the page
            // height and the button drops.
            views.title.setTranslationX(-position * pageWidth);
            views.title.setTranslationY(position * pageHeight / 2);
            views.button.setAlpha(mult);
            views.button.setTranslationX(-position * pageWidth);
            views.button.setTranslationY(-position * pageHeight * 2);
            views.text.setAlpha(mult);
            views.startMainImage.setTranslationX(-position * pageWidth);
            views.midMainImage.setTranslationX(-position * pageWidth);
            views.endMainImage.setAlpha(mult);
            // Twice the width in the same direction as the scroll makes this image leave faster
            // than the page itself.
            views.endMainImage.setTranslationX(position * pageWidth * 2);
            
            // The phone fade is much quicker: 0.5 at position -0.05 and zero from -0.1 on.
            float phoneMult = 1.0f + 10 * position;
            phoneMult = Math.max(0.0f, phoneMult);
            
            views.startPhoneImage.setTranslationX(-position * pageWidth);
            views.midPhoneImage.setTranslationX(-position * pageWidth);
            views.endPhoneImage.setAlpha(phoneMult);
            views.endPhoneImage.setTranslationX(-position * pageWidth);
            views.endPhoneImage.setTranslationY(-position * pageHeight / 2);
            views.channelImage.setTranslationX(-position * pageWidth);
            
            views.listOne.setAlpha(mult);
            views.listTwo.setAlpha(mult);
            views.listThree.setAlpha(mult);
            views.listFour.setAlpha(mult);
            // Rising multipliers from 2 to 5 push each list row further than the one before,
            // spreading the rows apart as the page leaves.
            views.listOne.setTranslationX(position * pageWidth * 2);
            views.listTwo.setTranslationX(position * pageWidth * 3);
            views.listThree.setTranslationX(position * pageWidth * 4);
            views.listFour.setTranslationX(position * pageWidth * 5);
        } else if (position <= 1.0f) {
            // At position 0.1 the factor is 0.6, and from 0.25 on it is 0.
            float mult = 1.0f - 4.0f * position;
            mult = Math.max(0.0f, mult);

            page.setAlpha(1.0f);
            views.title.setAlpha(mult);
            views.title.setTranslationX(-position * pageWidth);
            views.title.setTranslationY(-position * pageHeight / 2);
            views.button.setAlpha(mult);
            views.button.setTranslationX(-position * pageWidth);
            views.button.setTranslationY(position * pageHeight * 2);
            views.text.setAlpha(mult);
            views.startMainImage.setAlpha(mult);
            views.startMainImage.setTranslationX(position * pageWidth * 2);
            views.midMainImage.setTranslationX(-position * pageWidth);
            views.endMainImage.setTranslationX(-position * pageWidth);
            
            float phoneMult = 1.0f - 10 * position;
            phoneMult = Math.max(0.0f, phoneMult);
            
            views.startPhoneImage.setAlpha(phoneMult);
            views.startPhoneImage.setTranslationX(-position * pageWidth);
            views.startPhoneImage.setTranslationY(position * pageHeight / 2);
            views.midPhoneImage.setTranslationX(-position * pageWidth);
            views.endPhoneImage.setTranslationX(-position * pageWidth);
            views.channelImage.setAlpha(phoneMult);
            views.channelImage.setTranslationX(-position * pageWidth);
            views.channelImage.setTranslationY(position * pageHeight / 2);
            
            views.listOne.setAlpha(mult);
            views.listTwo.setAlpha(mult);
            views.listThree.setAlpha(mult);
            views.listFour.setAlpha(mult);
            views.listOne.setTranslationX(position * pageWidth * 2);
            views.listTwo.setTranslationX(position * pageWidth * 3);
            views.listThree.setTranslationX(position * pageWidth * 4);
            views.listFour.setTranslationX(position * pageWidth * 5);
        } else { // (1, +Infinity]
            page.setAlpha(0.0f);
        }
    }

}
