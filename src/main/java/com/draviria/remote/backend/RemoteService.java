/*
 * Declares the backend operations the app relies on: Remote Config fetching and typed lookups,
 * content lists, file and IR configuration downloads, download counting, user app-type records and
 * email sign-in. Methods taking a callback report through it later, while the boolean, int and
 * String getters answer at once from the current configuration. Content versions are tracked by
 * pairing isUpdateAvailable with saveVersion, and listeners added with addConfigListener stay
 * registered until removeConfigListener.
 */
package com.draviria.remote.backend;

import com.draviria.remote.ads.AdPlacement;
import com.draviria.remote.device.BaseItem;
import com.draviria.remote.device.FeaturedItem;
import com.draviria.remote.device.ProductInfo;
import com.draviria.remote.tv.DeviceCategory;

public interface RemoteService {
    void fetchConfig(FetchCallback callback);
    String getConfigString(String key);
    void addConfigListener(ConfigListener listener);
    void downloadIrConfig(DeviceCategory category, ProductInfo info, ConfigListener listener, final boolean clear);
    void loadApps(ListCallback<FeaturedItem> callback);
    void downloadFile(String url, DownloadCallback<byte[]> callback);
    void checkAppType(String appId, AuthCallback callback, String appType);
    void setCredentials(String email, String password);
    void signIn(String email, String password, AuthCallback callback);
    boolean isSignedIn();
    boolean isSettingEnabled(AdPlacement placement, String prefix);
    boolean isUpdateAvailable(BaseItem.DataType type);
    void removeConfigListener(ConfigListener listener);
    void loadVideos(ListCallback<FeaturedItem> callback);
    void saveVersion(BaseItem.DataType type);
    void incrementDownloadCount(String productKey);
    void saveUser(String userHash, String appType);
    boolean shouldShowRateDialog();
    int getRateThreshold();
    void loadNews(ListCallback<FeaturedItem> callback);
    boolean hasImageProvider(String manufacturerType);
    void loadFaqs(ListCallback<FeaturedItem> callback);
    void loadIrConfigs(ListCallback<ProductInfo> callback);
}
