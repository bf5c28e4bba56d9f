/*
 * Its only effect is building a GmsLogger once, when the class first loads.
 */
package model;

import com.google.android.gms.common.internal.GmsLogger;

public final class ModelFileHelper {
    static {
        new GmsLogger("ModelFileHelper", "");
    }
}
