/*
 * Holds the id pairs used when DataPipeRouter's flavor check is true; each ternary passes its
 * first string outside the product environment and its second inside it. registerListeners hands
 * each pair with a lambda to c_2.a, and every lambda logs the body, with some also passing it to a
 * config parser or AdNoop. getPipeId maps case numbers to c_2.c of a pair. initAsync reads numbers
 * 1, 17, 14 and 18 through DataPipeProvider and feeds the results to the same four parsers that
 * the listeners on those pairs use.
 */
package com.dorvito.screen.recorder.main.datapipe.registry;

import android.content.Context;

import com.dianxinos.library.notify.c_2;
import com.dorvito.screen.recorder.config.DebugConfig;
import com.dorvito.screen.recorder.main.advertisement.AdNoop;
import com.dorvito.screen.recorder.main.datapipe.DataPipeProvider;
import com.dorvito.screen.recorder.main.live.common.analytics.poll.PollIntervalParser;
import com.dorvito.screen.recorder.main.live.platforms.tamago.util.LiveEnabledParser;
import com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot.RobotHelper;
import com.dorvito.screen.recorder.main.misc.RemoteConfigParser;
import com.dorvito.screen.recorder.main.recorder.permission.DeviceMatcher;
import com.dorvito.screen.recorder.main.scene.guide.SceneGuideParser;
import com.dorvito.screen.recorder.main.settings.list.item.config.RemoteSwitchConfig;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

public class DataPipeRegistry {

    public static void registerListeners() {
        // Read on each call, so the environment at call time decides which string of every pair
        // below is used.
        boolean isTest = !DebugConfig.isProductEnv;
        // Same pair as getPipeId(1), which initAsync also sends to SceneGuideParser.loadConfig.
        c_2.a(isTest ? "58478359e4b003bda6f1696b" : "5847b9df7eaebee76c601980", (cate, body) -> {
            Logger.log("DataPipeManager", "Data arrived from data pipe, cate id " + cate);
            SceneGuideParser.loadConfig(body);
        });
        // Same pair as getPipeId(17); initAsync applies that lookup through
        // RemoteSwitchConfig.apply as well.
        c_2.a(isTest ? "58745acbe4b003bda6f16b40" : "587375097eaecd6018101382", (cate, body) -> {
            Logger.log("DataPipeManager", "Data arrived from data pipe, body:" + body);
            RemoteSwitchConfig.apply(body);
        });
        // This listener and those after it, up to the one that calls RemoteConfigParser, only log
        // the body and pass it nowhere else.
        c_2.a(isTest ? "591c31a3e4b0398c89fb3263" : "591e61cf7eaef59b689affbc", (cate, body) -> {
            Logger.log("DataPipeManager", "Data arrived from data pipe, body:" + body);
        });
        c_2.a(isTest ? "58b3b846e4b0c422b3b5b8f2" : "58b6385b7eae90011dd8bfbb", (cate, body) -> {
            Logger.log("DataPipeManager", "Data arrived from data pipe, body:" + body);
        });
        c_2.a(isTest ? "58c614f1e4b0c422b3b5b92d" : "58ca64057eae90011dd8bfe4", (cate, body) -> {
            Logger.log("DataPipeManager", "Data arrived from data pipe, body:" + body);
        });
        // getPipeId(8) returns this pair and getPipeId(7) returns the next one, so the listener
        // order here does not follow the case numbers.
        c_2.a(isTest ? "59195dffe4b0398c89fb325e" : "591971fc7eaef59b689affb2", (cate, body) -> {
            Logger.log("DataPipeManager", "Data arrived from data pipe, body:" + body);

        });
        c_2.a(isTest ? "59195bebe4b0398c89fb325d" : "591972297eaef59b689affb3", (cate, body) -> {
            Logger.log("DataPipeManager", "Data arrived from data pipe, body:" + body);

        });
        c_2.a(isTest ? "592eba4de4b0398c89fb326c" : "592907a17eaef59b689affdf", (cate, body) -> {
            Logger.log("DataPipeManager", "Data arrived from data pipe, body:" + body);
        });
        c_2.a(isTest ? "592813bfe4b0398c89fb326a" : "593911937eaef59b689afff1", (cate, body) -> {
            Logger.log("DataPipeManager", "Promotion Data arrived from data pipe, body:" + body);
        });
        c_2.a(isTest ? "5940cbef84ae8813976c1447" : "593f93c07eaef59b689afff3", (cate, body) -> {
            Logger.log("DataPipeManager", "Promotion Data arrived from data pipe, body:" + body);
        });
        c_2.a(isTest ? "595ca34484aed80b6b76b3d4" : "596319917eaef59b689b0065", (cate, body) -> {
            Logger.log("DataPipeManager", "Promotion Data arrived from data pipe, body:" + body);
        });
        c_2.a(isTest ? "5965b94d84aed80b6b76b3f2" : "596319be7eaef59b689b0066", (cate, body) -> {
            Logger.log("DataPipeManager", "Promotion Data arrived from data pipe, body:" + body);
        });
        // getPipeId(14) returns c_2.c of this same pair, and initAsync passes it to
        // RemoteConfigParser.applyConfig, so both paths feed one parser.
        c_2.a(isTest ? "5996831784aed80b6b76b473" : "59953cd77eaef59b689b00cb", (cate, body) -> {
            Logger.log("DataPipeManager", "Promotion Data arrived from data pipe, body:" + body);
            RemoteConfigParser.applyConfig(body);
        });
        // A new DeviceMatcher is built for each body. This pair is getPipeId(15), and
        // LegacyDataPipeRegistry also uses case 15 for its DeviceMatcher pair.
        c_2.a(isTest ? "599e8e3a84aed80b6b76b48f" : "599f982e7eaef59b689b00e5", (cate, body) -> {
            Logger.log("DataPipeManager", "Promotion Data arrived from data pipe, body:" + body);
            new DeviceMatcher().matchAsync(body);
        });
        // Same pair as getPipeId(18), the last of the four lookups in initAsync.
        c_2.a(isTest ? "59e02cf484aed80b6b76b500" : "59df06087eaef59b689b0163", (cate, body) -> {
            Logger.log("DataPipeManager", "Promotion Data arrived from data pipe, body:" + body);
            PollIntervalParser.parseIntervals(body);
        });
        // Same pair as getPipeId(19). The next listener's pair has no case in getPipeId, and the
        // one after that is case 21; all three only log.
        c_2.a(isTest ? "5a4c939384aed80b6b76b5c1" : "5a4f38397eaef59b689b026d", (cate, body) -> {
            Logger.log("DataPipeManager", "Data arrived from data pipe, body:" + body);
        });
        c_2.a(isTest ? "5a77f79684aed80b6b76b5ec" : "5a966e7a7eaef59b689b02b1", (cate, body) -> {
            Logger.log("DataPipeManager", "Data arrived from data pipe, body:" + body);
        });
        c_2.a(isTest ? "5ab4c2a084aed80b6b76b607" : "5ac1c1a87eaef59b689b02f3", (cate, body) -> {
            Logger.log("DataPipeManager", "Data arrived from data pipe, body:" + body);
        });
        // Same pair as getPipeId(22).
        c_2.a(isTest ? "5aba03bf84aed80b6b76b621" : "5aa63de87eaef59b689b02b5", (cate, body) -> {
            Logger.log("DataPipeManager", "Data arrived from data pipe, body:" + body);
            RobotHelper.applyRemoteRobotChannel(body);
        });
        // Same pair as getPipeId(23).
        c_2.a(isTest ? "5b3dab7a84aedd5e306e7fc8" : "5b4c214b7eaef59b689b0366", (cate, body) -> {
            Logger.log("DataPipeManager", "Data arrived from data pipe, body:" + body);
            LiveEnabledParser.applyTamagoEnabled(body);
        });
        // Same pair as getPipeId(24); it only logs.
        c_2.a(isTest ? "5b56e8d284aedd5e306e8010" : "5b714dfe7eaef59b689b03ac", (cate, body) -> {
            Logger.log("DataPipeManager", "Data arrived from data pipe, body:" + body);
        });
        // Neither this pair nor the last listener's pair has a case in getPipeId, so their bodies
        // reach AdNoop only through these lambdas.
        c_2.a(isTest ? "5b7fd9e884aedd5e306e8058" : "5b8f48c57eaef59b689b042d", (cate, body) -> {
            Logger.log("DataPipeManager", "Data arrived from data pipe, body:" + body);
            AdNoop.logEvent(body);
        });
        // Same pair as getPipeId(26), the highest case number; it only logs.
        c_2.a(isTest ? "5b9629b184aedd5e306e8095" : "5ba30a557eaef59b689b04a5", (cate, body) -> {
            Logger.log("DataPipeManager", "Data arrived from data pipe, body:" + body);
        });
        c_2.a(isTest ? "5ba093e884aedd5e306e809a" : "5ba30a857eaef59b689b04a6", (cate, body) -> {
            Logger.log("DataPipeManager", "Data arrived from data pipe, body:" + body);
            AdNoop.logAdError(body);
        });
    }

    /**
     * Uses the same product-environment test as registerListeners, so a number and its listener
     * always resolve to the same string of a shared pair. For example, 14 in the product
     * environment gives c_2.c of the second string in the RemoteConfigParser listener's pair.
     */
    public static String getPipeId(int dataPipeId) {
        boolean isTest = !DebugConfig.isProductEnv;
        switch (dataPipeId) {
            case 1:
                return c_2.c(isTest ? "58478359e4b003bda6f1696b" : "5847b9df7eaebee76c601980");
            case 17:
                return c_2.c(isTest ? "58745acbe4b003bda6f16b40" : "587375097eaecd6018101382");
            // No listener in registerListeners uses this pair, so in this class it is reached only
            // through this lookup.
            case 2:
                return c_2.c(isTest ? "5865fe5ee4b003bda6f16a90" : "587375367eaecd6018101383");
            case 3:
                return c_2.c(isTest ? "591c31a3e4b0398c89fb3263" : "591e61cf7eaef59b689affbc");
            case 4:
                return c_2.c(isTest ? "58b3b846e4b0c422b3b5b8f2" : "58b6385b7eae90011dd8bfbb");
            case 6:
                return c_2.c(isTest ? "58c614f1e4b0c422b3b5b92d" : "58ca64057eae90011dd8bfe4");
            case 7:
                return c_2.c(isTest ? "59195bebe4b0398c89fb325d" : "591972297eaef59b689affb3");
            case 8:
                return c_2.c(isTest ? "59195dffe4b0398c89fb325e" : "591971fc7eaef59b689affb2");
            case 9:
                return c_2.c(isTest ? "592eba4de4b0398c89fb326c" : "592907a17eaef59b689affdf");
            case 10:
                return c_2.c(isTest ? "592813bfe4b0398c89fb326a" : "593911937eaef59b689afff1");
            case 11:
                return c_2.c(isTest ? "5940cbef84ae8813976c1447" : "593f93c07eaef59b689afff3");
            case 12:
                return c_2.c(isTest ? "595ca34484aed80b6b76b3d4" : "596319917eaef59b689b0065");
            case 13:
                return c_2.c(isTest ? "5965b94d84aed80b6b76b3f2" : "596319be7eaef59b689b0066");
            case 14:
                return c_2.c(isTest ? "5996831784aed80b6b76b473" : "59953cd77eaef59b689b00cb");
            case 15:
                return c_2.c(isTest ? "599e8e3a84aed80b6b76b48f" : "599f982e7eaef59b689b00e5");
            case 18:
                return c_2.c(isTest ? "59e02cf484aed80b6b76b500" : "59df06087eaef59b689b0163");
            case 19:
                return c_2.c(isTest ? "5a4c939384aed80b6b76b5c1" : "5a4f38397eaef59b689b026d");
            case 21:
                return c_2.c(isTest ? "5ab4c2a084aed80b6b76b607" : "5ac1c1a87eaef59b689b02f3");
            case 22:
                return c_2.c(isTest ? "5aba03bf84aed80b6b76b621" : "5aa63de87eaef59b689b02b5");
            case 23:
                return c_2.c(isTest ? "5b3dab7a84aedd5e306e7fc8" : "5b4c214b7eaef59b689b0366");
            case 24:
                return c_2.c(isTest ? "5b56e8d284aedd5e306e8010" : "5b714dfe7eaef59b689b03ac");
            case 26:
                return c_2.c(isTest ? "5b9629b184aedd5e306e8095" : "5ba30a557eaef59b689b04a5");
            // Any number without a case, such as 5, 16, 20, 25 or a negative value, yields null,
            // and DataPipeProvider.getPipeId hands that null back unchanged.
            default:
                return null;
        }
    }

    /**
     * Only hands a task to ThreadUtils.execute and returns; the task performs four lookups in the
     * order shown and applies each result to its parser.
     */
    public static void initAsync(Context context) {
        ThreadUtils.execute(() -> {
            // Creates the provider here if none exists yet. Each getPipeId call goes through
            // DataPipeRouter again, so the flavor check is repeated. If it were false here,
            // LegacyDataPipeRegistry would answer, and it has no case for 1, 17, 14 or 18, so all
            // four would be null.
            DataPipeProvider dataPipeProvider = DataPipeProvider.getInstance(context);
            // SceneGuideParser
            SceneGuideParser.loadConfig(dataPipeProvider.getPipeId(1));
            // RemoteSwitchConfig
            RemoteSwitchConfig.apply(dataPipeProvider.getPipeId(17));
            RemoteConfigParser.applyConfig(dataPipeProvider.getPipeId(14));
            PollIntervalParser.parseIntervals(dataPipeProvider.getPipeId(18));
        });
    }
}
