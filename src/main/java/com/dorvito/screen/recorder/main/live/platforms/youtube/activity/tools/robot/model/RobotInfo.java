/*
 * Plain holder pairing a robot channel's id with its name.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.robot.model;

public class RobotInfo {
    public String channelId;
    public String channelName;
}
