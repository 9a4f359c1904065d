package io.v.nutz.zhgh.fitnessWalk.service;

import com.alibaba.fastjson.JSONObject;

import io.v.nutz.service.ViService;

import java.util.List;

import org.nutz.lang.util.NutMap;

/**
 * <p>全民健步走打卡数据统计服务类</p>
 */
public interface FitnessWalkPunchStatisticsService extends ViService {
    /**
     * <p>工会签到人数</p>
     */
    public List<NutMap> unionRegCheckInNum(String activityId, String unionId);

    /**
     * <p>注册数据</p>
     */
    public List<JSONObject> unionRegistrationData(String activityId, String unionId);

    /**
     * <p>签到数据</p>
     */
    public List<JSONObject> unionCheckInData(String activityId, String unionId);

    /**
     * <p>获奖未领用名单</p>
     */
    public List<JSONObject> exportNotGetGiftVoucherUsers(String activityId);

    /**
     * <p>已领用未使用数据</p>
     */
    public List<JSONObject> exportNotUseGiftVoucherUsers(String activityId);
}
