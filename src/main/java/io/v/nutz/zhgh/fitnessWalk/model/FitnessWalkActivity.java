/*
 * A serializable bean for one walking activity, holding names, a mode, a union id, time spans,
 * cover and picture references, lottery settings and check-in points. It carries no Nutz Dao
 * mapping annotations. Each property is set and read on its own, so no field here is derived from
 * another. The two nested rule types hold lottery settings whose names match the keys
 * FitnessWalkLotteryJob reads from its job data map.
 */
package io.v.nutz.zhgh.fitnessWalk.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * <p>健步走活动：小程序云数据库 activity 集合中的文档</p>
 * <p>活动模式 activityModel 见 FitnessWalkMode；抽奖方式 lotteryMode 为 everyday（每天）或 custom（自定义）</p>
 */
public class FitnessWalkActivity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The accessors are named get_id and set_id, so bean-based mappers see the property as _id.
     */
    private String _id;
    private String masterActivityName;
    private String branchActivityName;
    private String activityModel;
    private String unionId;
    private String note;
    /**
     * Kept apart from startTime and endTime: setting the array does not update them, nor the
     * reverse.
     */
    private Long[] time;
    private Long startTime;
    private Long endTime;
    /**
     * Independent of applyStartTime and applyEndTime in the same way; nothing here syncs them.
     */
    private Long[] applyTime;
    private Long applyStartTime;
    private Long applyEndTime;
    /**
     * cover, randomPics and completionCertificateCover each have a temp or template counterpart,
     * and this class copies nothing between the two.
     */
    private String cover;
    private String tempCover;
    private List<String> randomPics;
    private List<String> templateRandomPics;
    private String completionCertificateCover;
    private String tempCompletionCertificateCover;
    /**
     * A plain String, so nothing here limits it to everyday or custom.
     */
    private String lotteryMode;
    /**
     * Nothing in this class requires it to be set for everyday mode or left unset for custom mode.
     */
    private DayLotteryRule dayLotteryRule;
    /**
     * A list, so one activity can hold several custom rules, each with its own window, count and
     * award name.
     */
    private List<CustomLotteryRule> customLotteryRules;
    /**
     * 打卡点位
     */
    private List<Map<String, Object>> pts;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getMasterActivityName() {
        return masterActivityName;
    }

    public void setMasterActivityName(String masterActivityName) {
        this.masterActivityName = masterActivityName;
    }

    public String getBranchActivityName() {
        return branchActivityName;
    }

    public void setBranchActivityName(String branchActivityName) {
        this.branchActivityName = branchActivityName;
    }

    public String getActivityModel() {
        return activityModel;
    }

    public void setActivityModel(String activityModel) {
        this.activityModel = activityModel;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Long[] getTime() {
        return time;
    }

    public void setTime(Long[] time) {
        this.time = time;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public Long[] getApplyTime() {
        return applyTime;
    }

    public void setApplyTime(Long[] applyTime) {
        this.applyTime = applyTime;
    }

    public Long getApplyStartTime() {
        return applyStartTime;
    }

    public void setApplyStartTime(Long applyStartTime) {
        this.applyStartTime = applyStartTime;
    }

    public Long getApplyEndTime() {
        return applyEndTime;
    }

    public void setApplyEndTime(Long applyEndTime) {
        this.applyEndTime = applyEndTime;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getTempCover() {
        return tempCover;
    }

    public void setTempCover(String tempCover) {
        this.tempCover = tempCover;
    }

    public List<String> getRandomPics() {
        return randomPics;
    }

    public void setRandomPics(List<String> randomPics) {
        this.randomPics = randomPics;
    }

    public List<String> getTemplateRandomPics() {
        return templateRandomPics;
    }

    public void setTemplateRandomPics(List<String> templateRandomPics) {
        this.templateRandomPics = templateRandomPics;
    }

    public String getCompletionCertificateCover() {
        return completionCertificateCover;
    }

    public void setCompletionCertificateCover(String completionCertificateCover) {
        this.completionCertificateCover = completionCertificateCover;
    }

    public String getTempCompletionCertificateCover() {
        return tempCompletionCertificateCover;
    }

    public void setTempCompletionCertificateCover(String tempCompletionCertificateCover) {
        this.tempCompletionCertificateCover = tempCompletionCertificateCover;
    }

    public String getLotteryMode() {
        return lotteryMode;
    }

    public void setLotteryMode(String lotteryMode) {
        this.lotteryMode = lotteryMode;
    }

    public DayLotteryRule getDayLotteryRule() {
        return dayLotteryRule;
    }

    public void setDayLotteryRule(DayLotteryRule dayLotteryRule) {
        this.dayLotteryRule = dayLotteryRule;
    }

    public List<CustomLotteryRule> getCustomLotteryRules() {
        return customLotteryRules;
    }

    public void setCustomLotteryRules(List<CustomLotteryRule> customLotteryRules) {
        this.customLotteryRules = customLotteryRules;
    }

    public List<Map<String, Object>> getPts() {
        return pts;
    }

    public void setPts(List<Map<String, Object>> pts) {
        this.pts = pts;
    }

    /**
     * <p>每天抽奖规则</p>
     */
    public static class DayLotteryRule implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Held as text, so its time format is not validated here. The rule has no award name; in
         * everyday mode FitnessWalkLotteryJob names the prize itself.
         */
        private String everyDayLotteryTime;
        /**
         * Boxed, so an unset threshold is null rather than 0.
         */
        private Integer lotteryQualificationStep;
        /**
         * A count above the number of qualified users is not an error in FitnessWalkLotteryJob,
         * which caps the draw at the candidates available.
         */
        private Integer lotteryUserNum;

        public String getEveryDayLotteryTime() {
            return everyDayLotteryTime;
        }

        public void setEveryDayLotteryTime(String everyDayLotteryTime) {
            this.everyDayLotteryTime = everyDayLotteryTime;
        }

        public Integer getLotteryQualificationStep() {
            return lotteryQualificationStep;
        }

        public void setLotteryQualificationStep(Integer lotteryQualificationStep) {
            this.lotteryQualificationStep = lotteryQualificationStep;
        }

        public Integer getLotteryUserNum() {
            return lotteryUserNum;
        }

        public void setLotteryUserNum(Integer lotteryUserNum) {
            this.lotteryUserNum = lotteryUserNum;
        }
    }

    /**
     * <p>自定义抽奖规则</p>
     */
    public static class CustomLotteryRule implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Dates here are Date objects, while FitnessWalkLotteryJob reads startDate and endDate as
         * strings and keeps only the calendar day, so any time-of-day part is dropped there.
         */
        private Date startDate;
        private Date endDate;
        /**
         * Stored only; nothing in this class schedules a draw at this time.
         */
        private Date lotteryTime;
        /**
         * In the job's custom mode, null means the step-total rule applies. A value switches
         * eligibility to counting days whose peak exceeds the step threshold; for example, 5
         * requires five such days in the window.
         */
        private Integer lotteryQualificationDay;
        private Integer lotteryQualificationStep;
        private Integer lotteryUserNum;
        /**
         * The job's custom mode copies the awardName value from its data map onto every winner's
         * award row.
         */
        private String awardName;

        public Date getStartDate() {
            return startDate;
        }

        public void setStartDate(Date startDate) {
            this.startDate = startDate;
        }

        public Date getEndDate() {
            return endDate;
        }

        public void setEndDate(Date endDate) {
            this.endDate = endDate;
        }

        public Date getLotteryTime() {
            return lotteryTime;
        }

        public void setLotteryTime(Date lotteryTime) {
            this.lotteryTime = lotteryTime;
        }

        public Integer getLotteryQualificationDay() {
            return lotteryQualificationDay;
        }

        public void setLotteryQualificationDay(Integer lotteryQualificationDay) {
            this.lotteryQualificationDay = lotteryQualificationDay;
        }

        public Integer getLotteryQualificationStep() {
            return lotteryQualificationStep;
        }

        public void setLotteryQualificationStep(Integer lotteryQualificationStep) {
            this.lotteryQualificationStep = lotteryQualificationStep;
        }

        public Integer getLotteryUserNum() {
            return lotteryUserNum;
        }

        public void setLotteryUserNum(Integer lotteryUserNum) {
            this.lotteryUserNum = lotteryUserNum;
        }

        public String getAwardName() {
            return awardName;
        }

        public void setAwardName(String awardName) {
            this.awardName = awardName;
        }
    }
}
