package com.talnetix.app.remoteui.settings;

import java.io.Serializable;

/**
 *  The remote UI's display settings, stored by RemoteUIDB beside the
 *  configuration settings. The fragment reads none of them yet: the bean holds
 *  no values beyond its identity.
 */
public class UIDisplaySettings implements Serializable {
    private static final long serialVersionUID = 1L;

    public UIDisplaySettings() {
    }
}
