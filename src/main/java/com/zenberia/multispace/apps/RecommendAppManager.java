/*
 * Maintains the recommended apps: an ordered, duplicate-free package list plus models for those
 * packages installed on the device. getRecommendPackages fills the package list lazily, first from
 * memory, then from storage, then from eleven built-in defaults. getRecommendedApps lazily builds
 * the models from the installed packages, and add and remove edit those models in place.
 * RecommendFetchCallback passes a server list to setRecommendPackages, which stores it, replaces
 * the package list and clears the models so they are rebuilt. Each list is guarded by its own
 * monitor, and getRecommendedApps takes the package lock while holding the model lock.
 */
package com.zenberia.multispace.apps;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.zenberia.multispace.data.model.AppItemModel;
import com.zenberia.multispace.network.NetworkModule;
import com.zenberia.multispace.util.ObjectStorage;
import com.unity3d.tools.device.AppContext;
import com.unity3d.tools.device.AppUtil;
import com.unity3d.tools.device.LogUtils;
import com.unity3d.tools.device.UiHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendAppManager {
    private static final String recommendConfigName = "server_recommend_apps.cfg";
    /**
     * Fallback used when storage holds no non-empty list of strings.
     */
    private static final List<String> defaultRecommendPackages = new ArrayList<>();
    private static volatile RecommendAppManager instance = null;
    public static final int recommendLimit = 11;

    /**
     * An empty list means the models are not built yet, and the next getRecommendedApps builds
     * them.
     */
    private final List<AppItemModel> recommendModels = new ArrayList<>();
    /**
     * Its order defines the sort order of the models.
     */
    private final List<String> recommendPackages = new ArrayList<>();
    private Context context = AppContext.getContext();

    static {
        defaultRecommendPackages.add("com.whatsapp");
        defaultRecommendPackages.add("com.facebook.orca");
        defaultRecommendPackages.add("com.facebook.katana");
        defaultRecommendPackages.add("com.instagram.android");
        defaultRecommendPackages.add("com.facebook.lite");
        defaultRecommendPackages.add("jp.naver.line.android");
        defaultRecommendPackages.add("com.zing.zalo");
        defaultRecommendPackages.add("com.twitter.android");
        defaultRecommendPackages.add("com.facebook.mlite");
        defaultRecommendPackages.add("com.snapchat.android");
        defaultRecommendPackages.add("com.kakao.talk");
    }

    private RecommendAppManager() {
    }

    public static RecommendAppManager getInstance() {
        if (instance == null) {
            synchronized (RecommendAppManager.class) {
                if (instance == null) {
                    instance = new RecommendAppManager();
                }
            }
        }
        return instance;
    }

    /**
     * Clears the models so the next getRecommendedApps rebuilds them from the current package
     * list.
     */
    private void reset() {
        synchronized (recommendModels) {
            if (recommendModels.size() > 0) {
                recommendModels.clear();
            }
            getRecommendPackages();
        }
    }


    /**
     * May build the models first, so only packages installed at build time or added later are
     * found.
     */
    public boolean isRecommendedPackage(final String pkgName) {
        List<AppItemModel> models = getRecommendedApps();
        synchronized (recommendModels) {
            if (models.isEmpty()) {
                return false;
            }
            for (AppItemModel model : models) {
                if (TextUtils.equals(model.pkgName, pkgName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds only packages that are in the package list and not yet modelled, with no install check.
     * While the models are empty nothing is added, because the next build covers the package
     * anyway.
     */
    public void addRecommendedApp(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        boolean isInPackageList = getRecommendPackages().contains(pkgName);
        boolean isInRecommendModel = isRecommendedPackage(pkgName);
        if (isInPackageList && !isInRecommendModel) {
            synchronized (recommendModels) {
                if (recommendModels.size() > 0) {
                    AppItemModel model = new AppItemModel(pkgName, false, 0);
                    model.isRecommend = true;
                    recommendModels.add(model);
                }
                // resort
                Collections.sort(recommendModels, new Comparator<AppItemModel>() {
                    @Override
                    public int compare(AppItemModel o1, AppItemModel o2) {
                        // Orders by position in the package list. With the list [X, Y, Z],
                        // comparing Z (2) with X (0) gives 2, so X sorts first; a package missing
                        // from the list has index -1 and sorts before all listed ones.
                        return recommendPackages.indexOf(o1.pkgName)
                                - recommendPackages.indexOf(o2.pkgName);
                    }
                });
            }
        }
    }

    /**
     * Removes only the first match. If this empties the list, the next getRecommendedApps rebuilds
     * it and the package returns if it is installed.
     */
    public void removeRecommendedApp(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }

        synchronized (recommendModels) {
            if (recommendModels.size() > 0) {
                for (Iterator<AppItemModel> iterator = recommendModels.iterator(); iterator.hasNext(); ) {
                    final AppItemModel model = iterator.next();
                    if (TextUtils.equals(model.pkgName, pkgName)) {
                        iterator.remove();
                        break;
                    }
                }

            }
        }
    }

    @NonNull
    public List<AppItemModel> getRecommendedApps() {
        // Returns the shared internal list, which add and remove also modify.
        synchronized (recommendModels) {
            if (recommendModels.size() > 0) {
                return recommendModels;
            }
            List<String> packages = getRecommendPackages();
            synchronized (recommendPackages) {
                for (String pkg : packages) {
                    // Packages not installed on the device get no model.
                    if (!AppUtil.isAppInstalled(pkg)) {
                        continue;
                    }
                    AppItemModel model = new AppItemModel(pkg, false, 0);
                    model.isRecommend = true;
                    recommendModels.add(model);
                }
            }
        }
        return recommendModels;
    }

    @NonNull
    public List<String> getRecommendPackages() {
        synchronized (recommendPackages) {
            if (recommendPackages.size() > 0) {
                return recommendPackages;
            }
        }
        // Storage is read outside the lock; the stored value replaces the defaults only if it is a
        // non-empty list of strings.
        List<String> recommendPackageList = defaultRecommendPackages;
        Object object = ObjectStorage.loadObject(context, recommendConfigName);
        if (isStringList(object)) {
            final List<String> temp = (List<String>) object;
            if (temp != null && !temp.isEmpty()) {
                recommendPackageList = temp;
            }
        }
        synchronized (recommendPackages) {
            // Another load or a server update may have filled the list meanwhile.
            if (recommendPackages.isEmpty()) {
                recommendPackages.addAll(removeDuplicates(recommendPackageList));
            }
        }
        return recommendPackages;
    }

    /**
     * Keeps the first occurrence of each name in order, so [a, b, a, c] gives [a, b, c].
     */
    public List<String> removeDuplicates(List<String> recommendPackageList) {
        List<String> value = new ArrayList<>();
        for (int i = 0; i < recommendPackageList.size(); i++) {
            if (!value.contains(recommendPackageList.get(i))) {
                value.add(recommendPackageList.get(i));
            }
        }
        return value;
    }

    public void setRecommendPackages(final List<String> packages) {
        // The save is posted to run later and is posted even for a null list, while the in-memory
        // update below happens only for a non-null list.
        UiHandler.post(new Runnable() {
            @Override
            public void run() {
                ObjectStorage.saveObject(context, recommendConfigName, packages);
            }
        });
        if (packages != null) {
            synchronized (recommendPackages) {
                recommendPackages.clear();
                recommendPackages.addAll(removeDuplicates(packages));
            }
            // Clearing the models after the swap makes the next build use the new order and
            // contents.
            reset();
        }
    }

    /**
     * Only the first element's type is checked.
     */
    private boolean isStringList(final Object object) {
        if (object == null) {
            return false;
        }
        if (!(object instanceof List)) {
            return false;
        }
        List someList = (List) object;
        if (someList.isEmpty()) {
            return false;
        }
        if (!(someList.get(0) instanceof String)) {
            return false;
        }
        return true;
    }

    public static class RecommendFetchCallback implements NetworkModule {
        public static final String MODULE_NAME = "getGuojiAppRecommend";

        @Override
        public boolean onResult(final boolean success, final JSONObject result) {
            // Accepts only a successful, non-null response whose errno is 0; optInt also yields 0
            // when errno is absent.
            if (success && result != null && result.optInt("errno") == 0) {
                try {
                    JSONArray jsonArray = result.optJSONArray("data");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        List<String> list = new ArrayList<>(jsonArray.length());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // A non-string element throws ClassCastException, which is caught
                            // below, so nothing is applied.
                            list.add((String) jsonArray.get(i));
                        }
                        RecommendAppManager.getInstance().setRecommendPackages(list);
                    }
                } catch (Throwable e) {
                    LogUtils.Logger.error("RecommendAppsModule", e);
                }
            }
            // Returns true on every path.
            return true;
        }

        @Override
        public JSONObject getPostData() {
            // The request sends an empty JSON body.
            return new JSONObject();
        }

        @Override
        public String getModuleName() {
            return MODULE_NAME;
        }
    }

}
