/*
 * Supplies seven id pairs for when DataPipeRouter's flavor check is false, and picks each string
 * by DebugConfig.isProductEnv as DataPipeRegistry does. registerListeners hands each pair with a
 * lambda to c_2.a; every lambda logs its body, and only one also passes it on. getPipeId maps
 * seven case numbers onto exactly those seven pairs.
 */
package com.dorvito.screen.recorder.main.datapipe.registry;

import android.content.Context;

import com.dianxinos.library.notify.c_2;
import com.dorvito.screen.recorder.config.DebugConfig;
import com.dorvito.screen.recorder.main.recorder.permission.DeviceMatcher;
import com.dorvito.screen.recorder.utils.Logger;

public class LegacyDataPipeRegistry {
    public static void prepare(Context context) {
    }

    public static void registerListeners() {
        boolean isTest = !DebugConfig.isProductEnv;
        c_2.a(isTest ? "5b83afe284aedd5e306e807e" : "5b83ab187eaef59b689b03da", (cate, body) -> {
            Logger.log("DataPipeManager", "Data arrived from data pipe, body:" + body);
        });
        c_2.a(isTest ? "5b83ae6684aedd5e306e807d" : "5b83ab627eaef59b689b03db", (cate, body) -> {
            Logger.log("DataPipeManager", "Data arrived from data pipe, body:" + body);
        });
        c_2.a(isTest ? "5b83b2d484aedd5e306e807f" : "5b83abb97eaef59b689b03dc", (cate, body) -> {
            Logger.log("DataPipeManager", "Promotion Data arrived from data pipe, body:" + body);
        });
        // The only listener here that acts on its body, through a new DeviceMatcher, as case 15
        // does in DataPipeRegistry.
        c_2.a(isTest ? "5b83b32c84aedd5e306e8080" : "5b83abfd7eaef59b689b03dd", (cate, body) -> {
            Logger.log("DataPipeManager", "Promotion Data arrived from data pipe, body:" + body);
            new DeviceMatcher().matchAsync(body);
        });
        c_2.a(isTest ? "5b7d08f584aedd5e306e8055" : "5b7d4c0c7eaef59b689b03d7", (cate, body) -> {
            Logger.log("DataPipeManager", "Data arrived from data pipe, body:" + body);
        });
        c_2.a(isTest ? "5bed349f84aedd5e306e80ed" : "5bed37e57eaef59b689b061e", (cate, body) -> {
            Logger.log("DataPipeManager", "Data arrived from data pipe, body:" + body);
        });
        c_2.a(isTest ? "5bd1603984aedd5e306e80e2" : "5bed375c7eaef59b689b061d", (cate, body) -> {
            Logger.log("DataPipeManager", "Data arrived from data pipe, body:" + body);
        });
    }

    /**
     * Case numbers overlap with DataPipeRegistry, but every pair here is absent from that class.
     * For example, getPipeId(3) in the product environment gives c_2.c of the pair used by the
     * second-to-last listener.
     */
    public static String getPipeId(int dataPipeId) {
        boolean isTest = !DebugConfig.isProductEnv;
        switch (dataPipeId) {
            case 3:
                return c_2.c(isTest ? "5bed349f84aedd5e306e80ed" : "5bed37e57eaef59b689b061e");
            case 26:
                return c_2.c(isTest ? "5bd1603984aedd5e306e80e2" : "5bed375c7eaef59b689b061d");
            case 2:
                return c_2.c(isTest ? "5b7d08f584aedd5e306e8055" : "5b7d4c0c7eaef59b689b03d7");
            case 11:
                return c_2.c(isTest ? "5b83b2d484aedd5e306e807f" : "5b83abb97eaef59b689b03dc");
            case 7:
                return c_2.c(isTest ? "5b83ae6684aedd5e306e807d" : "5b83ab627eaef59b689b03db");
            case 15:
                return c_2.c(isTest ? "5b83b32c84aedd5e306e8080" : "5b83abfd7eaef59b689b03dd");
            case 4:
                return c_2.c(isTest ? "5b83afe284aedd5e306e807e" : "5b83ab187eaef59b689b03da");
            // Only 2, 3, 4, 7, 11, 15 and 26 have cases; any other number returns null.
            default:
                return null;
        }
    }
}
