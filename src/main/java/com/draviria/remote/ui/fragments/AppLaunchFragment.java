/*
 * Lets the user pick an installed app from a grid and binds it to a button id passed in the
 * fragment arguments, then closes itself and the hosting activity. onCreateView reads the app list
 * from the application-wide InstalledAppStore, shows it through AppListAdapter and reads the
 * button id. onItemClick looks up the tapped app by position in that same store list and saves it
 * for that id. A banner is loaded for the shortcut launcher placement.
 */
package com.draviria.remote.ui.fragments;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.draviria.remote.RemoteApplication;
import com.draviria.remote.apps.InstalledAppStore;
import com.draviria.remote.ads.AdPlacement;
import com.draviria.remote.phone.R;
import com.draviria.remote.ui.AppListAdapter;

public class AppLaunchFragment extends AdBannerFragment implements OnItemClickListener {
    /**
     * Read from the "extra_button_id" argument. When no arguments were given it stays null, and a
     * tap then closes the screen without saving anything.
     */
    private String selectedButtonId;
    private InstalledAppStore appRepository;

    private void closeFragment() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        manager.beginTransaction().remove(this).commit();

        // Pops back to and including the entry named "AppListFragment", so that entry is removed
        // along with this fragment.
        manager.popBackStack("AppListFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootLayout = inflater.inflate(R.layout.app_launch_fragment, container, false);

        appRepository = ((RemoteApplication) getActivity().getApplicationContext()).getAppStore();

        GridView appGrid = (GridView) rootLayout.findViewById(R.id.application_grid);
        ArrayAdapter<ApplicationInfo> adapter =
                new AppListAdapter(getActivity(), 0, appRepository.getInstalledApps());
        appGrid.setAdapter(adapter);
        appGrid.setOnItemClickListener(this);

        TextView title = (TextView) rootLayout.findViewById(R.id.dialog_title);
        // The title view may be missing from this layout, so it is set only when found.
        if (title != null) {
            title.setText(R.string.app_list_header);
        }

        loadBanner(rootLayout, AdPlacement.SHORTCUT_LAUNCHER_BANNER);

        Bundle arguments = getArguments();
        if (arguments != null) {
            selectedButtonId = arguments.getString("extra_button_id");
        }

        return rootLayout;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!TextUtils.isEmpty(selectedButtonId)) {
            // The position indexes getInstalledApps() directly, which relies on the store
            // returning apps in the same order the adapter was built from.
            ApplicationInfo appInfo = appRepository.getInstalledApps().get(position);
            appRepository.saveAppForKey(appInfo, selectedButtonId);
        }

        closeFragment();
    }
}
