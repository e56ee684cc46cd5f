package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.option.toggle;

/**
 * Four on/off options. Each getter reads the option whose setter comes one step earlier, so
 * isThirdOptionSet reports setSecondOption.
 */
public interface LiveOptions {
    void setFirstOption(boolean enable);

    boolean isFirstOptionSet();

    void setSecondOption(boolean enable);

    /**
     * @return whether the second option is on
     */
    boolean isThirdOptionSet();

    void setThirdOption(boolean enable);

    /**
     * @return whether the third option is on
     */
    boolean isFourthOptionSet();

    void setFourthOption(boolean enable);

    /**
     * @return whether the fourth option is on
     */
    boolean isAnyOptionSet();

    /**
     * @return the live-start notification setting of multicast if {@code isAnchor}, else the YouTube one
     */
    boolean checkAccount(boolean isAnchor);

    boolean isEnabledByDefault();
}
