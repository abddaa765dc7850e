package com.torrotix.testsupport;

import com.torrotix.devilfish.services.var.VarService;

import java.io.File;

/**
 * A var service whose variable "root" names a directory, so that paths may start with {@link #ROOT}.
 */
public final class VarServices {
    public static final String ROOT = "${root}";

    public static VarService rootedAt(File dir) {
        VarService vars = new VarService(null, null, false);
        vars.setVarValue("root", dir.getPath());
        return vars;
    }

    private VarServices() {
    }
}
