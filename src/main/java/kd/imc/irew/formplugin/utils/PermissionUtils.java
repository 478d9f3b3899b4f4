/*
 * Static helpers that find the organisations where a user holds a permission item, or check a
 * single permission item, for a form or entity. The app id is resolved from the app number given
 * by the caller or carried by the view. If that lookup throws, the code falls back to the app id
 * in the entity's metadata. If the app number is blank, null is passed as the app id. The user is
 * the current request user, except in getAllPermOrgsByUserId where a user id may be supplied. The
 * plugin-based checkPermission either throws a KDBizException or hides a control when the current
 * user lacks the item.
 */
package kd.imc.irew.formplugin.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.irew.formplugin.RimPermItemEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 权限相关工具类
 *
 */
public class PermissionUtils{

    /**
     * Shorthand for the view's entity with the view permission item.
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view)
    {
        // Delegates to the view/permission overload, using the permission id of the view item.
        return getAllPermOrgs(view, RimPermItemEnum.ITEM_VIEW.getPermId());
    }

    /****
     * 获取所有有权限的组织
     *
     * @param appNumber
     *            应用编码
     * @param entityid
     *            实体标识
     * @param perm
     *            权限标识
     * @return 有权限组织
     */
    public static HasPermOrgResult getAllPermOrgs(String appNumber, String entityid, String perm)
    {
        // The context user id is a string, so it is parsed here. A non-numeric id throws
        // NumberFormatException.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return getAllPermOrgsByUserId(appNumber, entityid, perm, userId);

    }
    /****
     * 获取所有有权限的组织
     *
     * @param appNumber
     *            应用编码
     * @param entityid
     *            实体标识
     * @param perm
     *            权限标识
     * @param userId
     *            用户Id
     * @return 有权限组织
     */
    public static HasPermOrgResult getAllPermOrgsByUserId(String appNumber,
                                                          String entityid, String perm,  Long userId)
    {
        // Stays null when appNumber is blank, and the permission service then receives a null app
        // id.
        String appid = null;
        if (!StringUtils.isBlank(appNumber))
        {
            try
            {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();

            }
            catch (Exception ex)
            {
                // Any failure while looking up the app by number switches to the entity's own
                // metadata. That fallback needs a valid entityid, or it can fail in turn.
                MainEntityType mainEntityType = EntityMetadataCache
                        .getDataEntityType(entityid);
                appid = mainEntityType.getAppId();
            }
        }
        //当userId为空或为0时从当前用户上下文中取userId
        userId = userId != null && userId !=0? userId : Long.valueOf(RequestContext.get().getUserId());

        return PermissionServiceHelper.getAllPermOrgs(userId, appid,
                entityid, perm);

    }

    /****
     * 获取所有有权限的组织
     *
     * @param view
     *            窗体
     * @param perm
     *            权限标识
     * @return 有权限组织
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String perm)
    {
        // The app number comes from the view's show parameter, while the entity id comes from the
        // view itself.
        String appNumber = view.getFormShowParameter().getAppId();
        String appid = null;
        String entityid = view.getEntityId();
        // A list view's own entity id belongs to the list. Permissions are checked against the
        // bill form it shows, which is the same rule getEntityIdByView applies.
        if(view instanceof ListView)
        {
            entityid = ((ListView) view).getBillFormId();
        }
        if (!StringUtils.isBlank(appNumber))
        {
            try
            {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();

            }
            catch (Exception ex)
            {
                MainEntityType mainEntityType = EntityMetadataCache
                        .getDataEntityType(entityid);
                appid = mainEntityType.getAppId();
            }

        }
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return PermissionServiceHelper.getAllPermOrgs(userId, appid,
                entityid, perm);
    }

    /****
     * 获取所有有权限的组织
     *
     * @param view
     *            窗体
     * @param entityId 实体ID
     * @param perm
     *            权限标识
     * @return 有权限组织
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String entityId, String perm)
    {
        // Works like the view-only overload, except that the caller supplies the entity id, so no
        // list-view substitution happens.
        String appNumber = view.getFormShowParameter().getAppId();
        String appid = null;
        if (!StringUtils.isBlank(appNumber))
        {
            try
            {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();

            }
            catch (Exception ex)
            {
                MainEntityType mainEntityType = EntityMetadataCache
                        .getDataEntityType(entityId);
                appid = mainEntityType.getAppId();
            }

        }
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return PermissionServiceHelper.getAllPermOrgs(userId, appid,
                entityId, perm);
    }


    /****
     * 根据表单ID、功能权限id、用户、组织进行权限判断
     * @param userId    用户ID
     * @param orgId     组织ID
     * @param view      视图
     * @param perm      -功能权限id
     * @return 是否有权限
     */
    public static Boolean checkPermission(String userId, Long orgId, IFormView view, String perm)
    {
        // The app is fixed as "rim", whatever app the view belongs to. Any positive result counts
        // as granted.
        int checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(userId), orgId,
                "rim", view.getEntityId(), perm);
        return checkPerm > 0;
    }

    /**
     * 根据权限项枚举检查当前用户操作权限
     *
     * @param plugin
     *            界面
     * @param permItemEnum
     *            权限枚举
     * @param metadataId 元数据ID
     */
    @SuppressWarnings("Duplicates")
    public static void checkPermission(AbstractFormPlugin plugin, RimPermItemEnum permItemEnum,
                                       String metadataId) {
        // The app id here comes from the entity metadata, not from the view's app number.
        String entityId = getEntityIdByView(plugin.getView());
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        String appId = mainEntityType.getAppId();
        checkPermission(appId, entityId, plugin, permItemEnum, null, metadataId);
    }
    /**
     * 根据权限项枚举检查当前用户操作权限
     *
     * @param appId
     *            应用ID
     * @param entityId
     *            元数据
     * @param plugin
     *            界面
     * @param permItemEnum
     *            权限枚举
     * @param action
     *            动作
     * @param metadataId 元数据ID
     */
    @SuppressWarnings("Duplicates")
    public static void checkPermission(String appId, String entityId, AbstractFormPlugin plugin,
                                       RimPermItemEnum permItemEnum, String action, String metadataId) {
        RequestContext requestContext = RequestContext.get();
        String caption = plugin.getView().getFormShowParameter().getCaption();
        // Checked against the org in the current request context, and only a result of exactly 1
        // counts as granted.
        if(1 != PermissionServiceHelper.checkPermission(Long.parseLong(requestContext.getUserId()), requestContext.getOrgId(), appId, entityId,
                permItemEnum.getPermId())) {
            // A KDBizException is thrown for every action except the hide action, so the
            // setVisible call below is reached only in the hide case. The message uses the form
            // caption, or the form name when the caption is blank.
            if(!RimPermItemEnum.ACTION_HIDE.getPermId().equals(action)) {
                throw new KDBizException(String.format(ResManager.loadKDString("您没有“%1$s”的“%2$s”操作的功能权限", "PermissionUtils_0",
                        "imc-irew-formplugin", new Object[0]), StringUtils.isBlank(caption) ? plugin.getView().getFormShowParameter().getFormName() : caption, permItemEnum.getDescription()));
            }
            // Hides the control named by metadataId instead of stopping the form.
            plugin.getView().setVisible(Boolean.FALSE, metadataId);
        }
    }

    /**
     * Returns the bill form id for list views and the view's entity id for every other view.
     */
    public static String getEntityIdByView(IFormView view) {
        String entityId = view.getEntityId();
        if (view instanceof ListView) {
            entityId = ((ListView) view).getBillFormId();
        }
        return entityId;
    }
}
