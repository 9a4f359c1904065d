package io.v.nutz.zhgh.fitnessWalk.service;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;
import io.v.nutz.zhgh.fitnessWalk.contants.Cascader;
import io.v.nutz.zhgh.fitnessWalk.contants.FitnessWalkMode;
import io.v.nutz.zhgh.fitnessWalk.model.FitnessWalkActivity;

import java.util.List;

import org.nutz.lang.util.NutMap;

/**
 * <p>全民健步走公共数据处理类</p>
 */
public interface FitnessWalkCommonService extends ViService {
    public final static int CACHE_TIME = 2 * 3600;

    /**
     * <p>根据活动id获取活动相关信息</p>
     */
    public FitnessWalkActivity getActivity(String id);

    /**
     * <p>获取所有的活动信息</p>
     */
    public List<FitnessWalkActivity> getAllActivity();

    /**
     * <p>获取所有的活动信息，处理成带层级关系的数据</p>
     */
    public List<Cascader> cascaderActivity(int year, FitnessWalkMode mode);
    
    /**
     * <p>添加或编辑后添加查询缓存</p>
     */
    public void addOrEditDoSaveRedis(FitnessWalkActivity activity,Boolean isAdd);

    /**
     * <p>添加抽奖任务</p>
     */
    public void addLotteryTask(FitnessWalkActivity activity);



    /**
     * ----------------------------------------------------
     * | 活动期间每日排行榜                             |
     * ----------------------------------------------------
     * <p>获得活动期间参与的排名</p>
     * @param form 分页参数           mobile 查询字段
     * @param activityId 活动id
     * @param unionId 工会id
     * @param unitId 单位id
     * @param mode 为 today 时取今日步数，其他时取活动期间步数
     * @return 组合数据
     */
    public Pagination getStepRankingPagination(PageForm form, String activityId, String unionId, String unitId, String mode);

    /**
     * <p>获得活动期间参与的排名-列表</p>
     * @param searchName 查询字段
     * @param searchKeyword 关键字
     * @param activityId 活动id
     * @param unionId 工会id
     * @param unitId 单位id
     * @param mode 为 today 时取今日步数，其他时取活动期间步数
     * @return 组合数据
     */
    public List<NutMap> getStepRankingList(String searchName, String searchKeyword, String activityId, String unionId, String unitId, String mode);

    /**
     * <p>中奖名单-列表</p>
     * @param activityId 活动id
     * @return 组合数据
     */
    public List<NutMap> getWiningRankingUserList(String activityId);

    /**
     * <p>获取奖品可选项</p>
     * @param activityId 活动id
     * @return 组合数据
     */
    public List<NutMap> prizeOption(String activityId);
}
