/*
 * Enumerates the three ways a fitness walk activity can be run, each pairing a short code string,
 * such as the "punch" value the activity controller compares against, with a Chinese display
 * label.
 */
package io.v.nutz.zhgh.fitnessWalk.contants;

public enum FitnessWalkMode {

    /**
     * 打卡
     */
    PUNCH("punch", "打卡"),

    /**
     * 计步
     */
    STEP_COUNT("stepCount", "计步"),

    /**
     * GPS
     */
    GPS("gps", "GPS");

    private final String value;
    private final String desc;

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    FitnessWalkMode(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }
}
