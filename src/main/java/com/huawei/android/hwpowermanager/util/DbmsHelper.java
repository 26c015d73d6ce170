package com.huawei.android.hwpowermanager.util;

import android.content.Context;
import android.os.DropBoxManager;

/**
 * Writes the app's reports to the platform's DropBoxManager.
 */
public class DbmsHelper {
    // One text entry under the tag: the package, the message and each other detail that is given.
    public static void addLogToDropBox(Context context, String tag, String pkgName, String info,
            String msg, String extra, String detail) {
        StringBuilder text = new StringBuilder("package: ").append(pkgName)
                .append("\nmessage: ").append(msg);
        for (String part : new String[] {info, extra, detail}) {
            if (part != null) {
                text.append('\n').append(part);
            }
        }
        DropBoxManager dropBox = (DropBoxManager) context.getSystemService(Context.DROPBOX_SERVICE);
        dropBox.addText(tag, text.toString());
    }
}
