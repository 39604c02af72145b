/*
 * Adapts an app entry for a list of apps to add, where each row is either a section title or an
 * app item. The copying constructor turns an existing app into an item row with a freshly chosen
 * user id and a display number one above it. The three-argument constructor builds title rows.
 */
package com.zenberia.multispace.data.model;

import com.zenberia.multispace.apps.UserIdAllocator;
import com.elrozo.virtual.user.VirtualUsers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AddAppItemModel extends AppItemModel {

    @Retention(value = RetentionPolicy.SOURCE)
    public @interface AddAppItemModelType {
    }

    public static final int TAG_RECOMMED = 1;

    public static final int TAG_OTHER = 2;

    public static final int TYPE_TITLE = 1;

    public static final int TYPE_ITEM = 2;

    public int type;

    public int tag;

    public String title;

    public boolean checked;

    public int showNum;

    public AddAppItemModel() {}

    public AddAppItemModel(AppItemModel model) {
        super();

        // A null model leaves type at 0, which matches neither TYPE_TITLE nor TYPE_ITEM.
        if (null == model) return;

        type = TYPE_ITEM;
        pkgName = model.pkgName;
        appName = model.appName;
        installed = model.installed;
        isStart = model.isStart;
        isAddSymbol = model.isAddSymbol;
        isRecommend = model.isRecommend;
        isWhatsWeb = model.isWhatsWeb;
        drawable = model.drawable;

        if (isWhatsWeb) {
            userId = UserIdAllocator.getInstance().nextFreeUserId();
        } else {
            userId = VirtualUsers.getNextUserId(getPackageName());
        }
        tag = isRecommend ? TAG_RECOMMED : TAG_OTHER;
        // For example, a next user id of 2 gives showNum 3.
        showNum = userId + 1;
    }

    public AddAppItemModel(@AddAppItemModelType int type, String title, int tag) {
        this.type = type;
        this.title = title;
        this.tag = tag;
    }

}
