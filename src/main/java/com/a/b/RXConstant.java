/*
 * Holds app-wide string settings: the app code that RxApp passes to the analytics and
 * remote-config SDKs, plus two encoded strings that this class keeps as-is without decoding.
 */
package com.a.b;

public class RXConstant {

    /**
     * Public static and not final, so any code can reassign it, and the new value is only seen by
     * SDK setup that runs after the change.
     */
    public static String APP_CODE = "YOUR_APP_CODE";

    public static String POL = "aHR0cHM6Ly9kb2NzLmdvb2dsZS5jb20vZG9jdW1lbnQvZC9lLzJQQUNYLTF2Um5uREItazdnN08xWDk4WGVFX2JmU1VkX2k3aFdLTjJXXzNEME9FdVBXVks5R3Q5SFcxRlhvVmtVY2RCd1V1Xy16RXVVRy12U0lVQ1F3L3B1Yg==";
    public static String TOS = "aHR0cHM6Ly9kb2NzLmdvb2dsZS5jb20vZG9jdW1lbnQvZC9lLzJQQUNYLTF2VFZTZEpVZERob2NvQmFrQUZiR0pmNVEyclhtMEFJSElMeFNUNHBGNWlGMjBIU1pfV256QzdjeFI1Z3pKYlNRNUZ5WTNCZkw5dXBmaTdTL3B1Yg==";
}
