/*
 * Tracks integer user ids in one static list to find the lowest unused id, and stores a
 * comma-separated id string through FeatureFlags. markUsed adds ids without duplicates, and
 * nextFreeUserId returns the first gap in the sorted list.
 */
package com.zenberia.multispace.apps;

import android.text.TextUtils;

import com.zenberia.multispace.data.model.AppItemModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserIdAllocator {

    private static volatile UserIdAllocator instance;
    /**
     * This list is static and shared by all callers; markUsed skips duplicates.
     */
    private static List<Integer> usedIds = new ArrayList<Integer>();
    private static final String SEPARATOR = ",";

    private UserIdAllocator() {
    }

    public static UserIdAllocator getInstance() {
        if (instance == null) {
            synchronized (UserIdAllocator.class) {
                if (instance == null) {
                    instance = new UserIdAllocator();
                }
            }
        }
        return instance;
    }

    /**
     * Sorts the list, then returns the first index whose value differs from it, or the size when
     * there is no gap. Example: [3, 0, 1] sorts to [0, 1, 3] and returns 2; [0, 1, 2] returns 3.
     */
    public int nextFreeUserId() {
        if (usedIds.isEmpty()) {
            return 0;
        }
        Collections.sort(usedIds);
        int result = usedIds.size();
        for (int i = 0; i < usedIds.size(); i++) {
            if (usedIds.get(i) != i) {
                result = i;
                break;
            }
        }
        return result;
    }

    public void clear() {
        usedIds.clear();
    }

    public boolean isUsed(int userId) {
        return usedIds.contains(userId);
    }

    /**
     * Parses "1, 3" into [1, 3]; a non-numeric part throws NumberFormatException.
     */
    public int[] loadUserIds() {
        String usedUserIds = FeatureFlags.getWhatsWebUserId();
        if (TextUtils.isEmpty(usedUserIds)) {
            return new int[0];
        }
        String[] array = usedUserIds.split(SEPARATOR);
        int[] result = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            int n = Integer.parseInt(array[i].trim());
            result[i] = n;
        }
        return result;
    }

    public void markUsed(int userId) {
        if (!usedIds.contains(userId)) usedIds.add(userId);
    }

    public AppItemModel createWhatsWebModel(String packageName) {
        AppItemModel model = new AppItemModel(packageName, true, 0);
        model.isRecommend = true;
        model.isWhatsWeb = true;
        return model;
    }

    /**
     * Inverse of loadUserIds: [1, 3] becomes "1,3", and an empty array stores an empty string.
     */
    public void saveUserIds(int[] userIds) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < userIds.length; i++) {
            sb.append(userIds[i]);
            if (i != userIds.length - 1) {
                sb.append(SEPARATOR);
            }
        }
        FeatureFlags.setWhatsWebUserId(sb.toString());
    }

}
