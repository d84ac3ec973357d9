/*
 * Callback that receives the currently selected entries after each change.
 */
package com.eldevo.cachecleaner;

import java.util.ArrayList;

public interface CheckChangedListener {
    void onCheckChanged(ArrayList<AppInfo> data);
}
