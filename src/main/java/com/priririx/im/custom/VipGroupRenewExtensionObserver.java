/*
 * Adds two items to the group profile settings page of "Public" groups when the current user
 * counts as owner: a read-only expiry line and a clickable renewal entry. onGetExtension builds
 * the items from static caches keyed by group id. When ownership is not yet known, it returns
 * nothing and starts an async lookup through the local store, the SDK group info and the backend.
 * That lookup fills the caches and posts the page's registered refresh runnable on the main
 * thread, so the page queries onGetExtension again. Clicking renewal fetches fresh expiry info,
 * shows an activation-code dialog, and re-prefetches after a successful renewal.
 */
package com.priririx.im.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.priririx.im.TIMAppService;
import com.priririx.im.identity.IdentityManager;
import com.priririx.im.vip.VipGroupStore;
import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.imsdk.v2.V2TIMGroupInfoResult;
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuicore.TUICore;
import com.tencent.qcloud.tuicore.interfaces.ITUIExtension;
import com.tencent.qcloud.tuicore.interfaces.TUIExtensionEventListener;
import com.tencent.qcloud.tuicore.interfaces.TUIExtensionInfo;
import com.tencent.qcloud.tuikit.timcommon.bean.GroupProfileBean;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 群资料页特殊项（插件形态）：
 * 1) 只读展示「群到期时间」
 * 2) 仅群主显示可点击「私密群续费」
 */
public class VipGroupRenewExtensionObserver implements ITUIExtension {

    /**
     * Created lazily by getInstance and shared by every caller; all caches below are static, so
     * each instance would see the same state anyway.
     */
    private static VipGroupRenewExtensionObserver instance;
    /**
     * Refresh runnables are posted through this handler so page code runs on the main thread,
     * whichever thread an SDK or backend callback arrives on.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Group id to display-ready expiry text, already passed through formatExpireTime, or "—" when
     * nothing usable is known.
     */
    private static final ConcurrentHashMap<String, String> EXPIRE_CACHE = new ConcurrentHashMap<>();
    /**
     * Group id to status from the backend; status 2 makes the expiry item and dialog append the
     * expired note.
     */
    private static final ConcurrentHashMap<String, Integer> VIP_STATUS_CACHE = new ConcurrentHashMap<>();
    /** 已确认当前用户为群主的群 */
    private static final Set<String> OWNER_CONFIRMED = ConcurrentHashMap.newKeySet();
    /**
     * At most one runnable per group; a later registration replaces the earlier one.
     */
    private static final ConcurrentHashMap<String, Runnable> SETTINGS_REFRESH_CALLBACKS = new ConcurrentHashMap<>();
    /**
     * Group ids with a fetchGroupVipInfo call in flight; add returning false stops a second
     * concurrent fetch for the same group.
     */
    private static final Set<String> PREFETCHING_GROUPS = ConcurrentHashMap.newKeySet();
    /**
     * Group ids with a getGroupsInfo lookup in flight, used the same way as PREFETCHING_GROUPS.
     */
    private static final Set<String> RESOLVING_OWNER = ConcurrentHashMap.newKeySet();

    public static VipGroupRenewExtensionObserver getInstance() {
        if (instance == null) {
            instance = new VipGroupRenewExtensionObserver();
        }
        return instance;
    }

    /**
     * The id must match the one checked in onGetExtension, and registration must happen before the
     * profile page asks for extensions.
     */
    public void init() {
        TUICore.registerExtension("TUIChatGroupProfileSettingsItemExtension", this);
    }

    /** 等同于 registerVipSettingsRefresh：注册群资料页刷新回调 */
    public static void registerProfileRefresh(String groupId, Runnable runnable) {
        registerVipSettingsRefresh(groupId, runnable);
    }

    public static void registerVipSettingsRefresh(String groupId, Runnable runnable) {
        if (TextUtils.isEmpty(groupId) || runnable == null) {
            return;
        }
        SETTINGS_REFRESH_CALLBACKS.put(groupId, runnable);
    }

    /**
     * The in-flight flags are cleared too, so a later visit can start new lookups even if earlier
     * callbacks never return; cached expiry and ownership are kept.
     */
    public static void unregisterVipSettingsRefresh(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return;
        }
        SETTINGS_REFRESH_CALLBACKS.remove(groupId);
        PREFETCHING_GROUPS.remove(groupId);
        RESOLVING_OWNER.remove(groupId);
    }

    public static void unregisterProfileRefresh(String groupId) {
        unregisterVipSettingsRefresh(groupId);
    }

    /**
     * 确认当前用户是否为群主：先查本地缓存，否则拉取群资料核对群主或 ql_owner_real；
     * 确认后预取到期信息并通知页面刷新。
     */
    public static void resolveOwnerAndPrefetch(final String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return;
        }
        // A store entry with role owner confirms ownership without a network call, and the refresh
        // lets the page show any stored expiry at once.
        if (markOwnerIfLocalCache(groupId)) {
            prefetchVipInfo(groupId);
            requestSettingsRefresh(groupId);
            return;
        }
        // Already confirmed: only the expiry needs refreshing, and prefetchVipInfo requests the
        // page refresh itself when it finishes.
        if (OWNER_CONFIRMED.contains(groupId)) {
            prefetchVipInfo(groupId);
            return;
        }
        // Returns here when a lookup for this group is already pending.
        if (!RESOLVING_OWNER.add(groupId)) {
            return;
        }
        V2TIMManager.getGroupManager().getGroupsInfo(Collections.singletonList(groupId),
                new V2TIMValueCallback<List<V2TIMGroupInfoResult>>() {
                    @Override
                    public void onSuccess(List<V2TIMGroupInfoResult> results) {
                        RESOLVING_OWNER.remove(groupId);
                        if (results == null || results.isEmpty() || results.get(0) == null) {
                            return;
                        }
                        V2TIMGroupInfoResult result = results.get(0);
                        if (result.getResultCode() != 0 || result.getGroupInfo() == null) {
                            return;
                        }
                        V2TIMGroupInfo groupInfo = result.getGroupInfo();
                        // Only "Public" groups qualify, matching the filter in onGetExtension.
                        if (!"Public".equals(groupInfo.getGroupType())) {
                            return;
                        }
                        String selfId = V2TIMManager.getInstance().getLoginUser();
                        String owner = groupInfo.getOwner();
                        String realId = com.priririx.im.identity.IdentityManager.getInstance().getRealUserId();
                        String ownerReal = readGroupCustom(groupInfo, "ql_owner_real");
                        // Either identity matches: the SDK owner equals the logged-in user, or the
                        // ql_owner_real custom field equals the real user id. Empty ids are
                        // excluded, so a missing field cannot match an empty id.
                        boolean isOwner = (!TextUtils.isEmpty(selfId) && TextUtils.equals(owner, selfId))
                                || (!TextUtils.isEmpty(realId) && TextUtils.equals(ownerReal, realId));
                        // Non-owners are not cached, so the next onGetExtension call starts the
                        // lookup again.
                        if (isOwner) {
                            OWNER_CONFIRMED.add(groupId);
                            prefetchVipInfo(groupId);
                            requestSettingsRefresh(groupId);
                        }
                    }

                    @Override
                    public void onError(int code, String desc) {
                        RESOLVING_OWNER.remove(groupId);
                    }
                });
    }

    /** 后台刷新群到期，仅更新缓存并通知页面刷新。 */
    public static void prefetchVipInfo(final String groupId) {
        if (TextUtils.isEmpty(groupId) || !PREFETCHING_GROUPS.add(groupId)) {
            return;
        }
        IdentityManager.getInstance().fetchGroupVipInfo(groupId, new IdentityManager.VipGroupInfoCallback() {
            @Override
            public void onSuccess(boolean istrial, String vipExpireTime, int vipStatus) {
                PREFETCHING_GROUPS.remove(groupId);
                // A successful backend answer also counts as ownership confirmation, so the next
                // onGetExtension shows the items.
                OWNER_CONFIRMED.add(groupId);
                String formatted = formatExpireTime(vipExpireTime);
                String previousExpire = EXPIRE_CACHE.get(groupId);
                Integer previousStatus = VIP_STATUS_CACHE.get(groupId);
                EXPIRE_CACHE.put(groupId, formatted);
                VIP_STATUS_CACHE.put(groupId, vipStatus);
                // For example, a cached status 1 replaced by 2 counts as a change even when the
                // date text is the same.
                boolean changed = !Objects.equals(previousExpire, formatted)
                        || !Objects.equals(previousStatus, vipStatus);
                // requestSettingsRefresh posts only when a runnable is registered, so in effect a
                // registered page is refreshed after every successful fetch.
                if (changed || SETTINGS_REFRESH_CALLBACKS.containsKey(groupId)) {
                    requestSettingsRefresh(groupId);
                }
            }

            @Override
            public void onError(String errorMsg) {
                PREFETCHING_GROUPS.remove(groupId);
                // An existing cached value is kept on error; the placeholder is stored only when
                // nothing is cached, and no refresh is posted.
                if (!EXPIRE_CACHE.containsKey(groupId)) {
                    EXPIRE_CACHE.put(groupId, "—");
                }
            }
        });
    }

    /**
     * Stored values only fill keys that are missing, so data already fetched from the backend is
     * not overwritten. A stored status of 0 is not copied, which leaves getOrDefault at 0.
     */
    private static boolean markOwnerIfLocalCache(String groupId) {
        VipGroupStore.VipGroupEntry entry = VipGroupStore.getInstance().getGroupEntry(groupId);
        if (entry != null && "owner".equalsIgnoreCase(entry.role)) {
            OWNER_CONFIRMED.add(groupId);
            if (!TextUtils.isEmpty(entry.vipExpireTime) && !EXPIRE_CACHE.containsKey(groupId)) {
                EXPIRE_CACHE.put(groupId, formatExpireTime(entry.vipExpireTime));
            }
            if (entry.vipStatus != 0 && !VIP_STATUS_CACHE.containsKey(groupId)) {
                VIP_STATUS_CACHE.put(groupId, entry.vipStatus);
            }
            return true;
        }
        return false;
    }

    /**
     * Does nothing when no page has registered for this group.
     */
    private static void requestSettingsRefresh(String groupId) {
        Runnable callback = SETTINGS_REFRESH_CALLBACKS.get(groupId);
        if (callback != null) {
            MAIN_HANDLER.post(callback);
        }
    }

    /**
     * True when the bean reports owner or the super role, or when the group is in OWNER_CONFIRMED
     * or is an owner group in VipGroupStore. Exceptions from the bean accessors are swallowed, and
     * the decision falls through to those cache checks.
     */
    private static boolean isEligibleOwner(GroupProfileBean bean) {
        if (bean == null) {
            return false;
        }
        // The result is ignored because ownership may come from the SDK role or OWNER_CONFIRMED
        // alone. The call only seeds caches when the store has an owner entry; it runs before the
        // SDK checks so that an owner they confirm also gets the stored expiry and status.
        markOwnerIfLocalCache(bean.getGroupID());
        try {
            if (bean.isOwner()) {
                return true;
            }
            if (bean.getRoleInGroup() == V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_SUPER) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        String groupId = bean.getGroupID();
        if (!OWNER_CONFIRMED.contains(groupId) && !VipGroupStore.getInstance().isOwnerGroup(groupId)) {
            return false;
        }
        return true;
    }

    /**
     * Returns "" when the info, key, map or value is missing; otherwise it decodes the bytes as
     * UTF-8.
     */
    private static String readGroupCustom(V2TIMGroupInfo groupInfo, String key) {
        if (groupInfo == null || TextUtils.isEmpty(key)) {
            return "";
        }
        Map<String, byte[]> customInfo = groupInfo.getCustomInfo();
        if (customInfo == null) {
            return "";
        }
        byte[] raw = customInfo.get(key);
        return raw == null ? "" : new String(raw, StandardCharsets.UTF_8);
    }

    @Override
    public List<TUIExtensionInfo> onGetExtension(String extensionID, Map<String, Object> param) {
        // A null return here means no items are added for this request.
        if (!TextUtils.equals(extensionID, "TUIChatGroupProfileSettingsItemExtension")) {
            return null;
        }
        if (param == null) {
            return null;
        }

        Object beanObj = param.get("TUIChatGroupProfileBean");
        if (!(beanObj instanceof GroupProfileBean)) {
            return null;
        }
        GroupProfileBean profileBean = (GroupProfileBean) beanObj;
        if (!"Public".equals(profileBean.getGroupType())) {
            return null;
        }

        final String groupId = profileBean.getGroupID();
        // Not yet known as owner: the async lookup runs, and its refresh runnable makes the page
        // call this method again.
        if (!isEligibleOwner(profileBean)) {
            resolveOwnerAndPrefetch(groupId);
            return null;
        }

        // resolveContext falls back to the application context, so this returns null only if that
        // is also null.
        final Context fallbackContext = resolveContext(param);
        if (fallbackContext == null) {
            return null;
        }

        List<TUIExtensionInfo> result = new ArrayList<>();

        TUIExtensionInfo expireInfo = new TUIExtensionInfo();
        // The weights 98 and 99 decide the order of the two items relative to each other.
        expireInfo.setWeight(98);
        expireInfo.setText("群到期时间");
        Map<String, Object> data = new HashMap<>();
        String expire = EXPIRE_CACHE.getOrDefault(groupId, "—");
        // With status 2, "—" becomes "已到期（权限同普通群）" and a date d becomes d + "（已到期，权限同普通群）".
        if (VIP_STATUS_CACHE.getOrDefault(groupId, 0) == 2) {
            expire = "—".equals(expire) ? "已到期（权限同普通群）" : expire + "（已到期，权限同普通群）";
        }
        // The page reads "content" as the value text, and "readonly" marks the item as not
        // editable.
        data.put("content", expire);
        data.put("readonly", true);
        expireInfo.setData(data);
        result.add(expireInfo);

        TUIExtensionInfo renewInfo = new TUIExtensionInfo();
        renewInfo.setWeight(99);
        renewInfo.setText("私密群续费");
        renewInfo.setExtensionListener(new TUIExtensionEventListener() {
            @Override
            public void onClicked(Map<String, Object> extensionParam) {
                // The click's own context is preferred; the context captured when the items were
                // built is used when the click gives none.
                Context ctx = resolveContext(extensionParam);
                Context ui = (ctx == null) ? fallbackContext : ctx;
                showRenewFlow(ui, groupId);
            }
        });
        result.add(renewInfo);

        return result;
    }

    /**
     * Takes "GroupProfileContext" from the params if it is a Context; otherwise it uses the
     * application-level context held by TIMAppService.
     */
    private Context resolveContext(Map<String, Object> param) {
        if (param != null) {
            Object ctxObj = param.get("GroupProfileContext");
            if (ctxObj instanceof Context) {
                return (Context) ctxObj;
            }
        }
        return TIMAppService.getInstance().mContext;
    }

    /**
     * Walks the ContextWrapper base chain until it finds an Activity; returns null for an
     * application context or any chain without one.
     */
    private static Activity findActivity(Context context) {
        Context ctx = context;
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    private void showRenewFlow(Context context, final String groupId) {
        final Activity activity = findActivity(context);
        // The dialog needs a live Activity, so without one only a toast on the application context
        // is shown.
        if (activity == null || activity.isFinishing()) {
            Context app = context != null ? context.getApplicationContext() : TIMAppService.getInstance().mContext;
            Toast.makeText(app, "无法打开续费窗口，请返回后重试", Toast.LENGTH_SHORT).show();
            return;
        }

        // 点击时再查一次到期时间，再打开弹窗
        IdentityManager.getInstance().fetchGroupVipInfo(groupId, new IdentityManager.VipGroupInfoCallback() {
            @Override
            public void onSuccess(boolean istrial, String vipExpireTime, int vipStatus) {
                // The activity can finish while the fetch is pending; nothing is shown then, and
                // the caches are not updated either.
                if (activity.isFinishing()) {
                    return;
                }
                String expire = formatExpireTime(vipExpireTime);
                if (vipStatus == 2) {
                    expire = "—".equals(expire) ? "已到期（权限同普通群）" : expire + "（已到期，权限同普通群）";
                }
                // The cache gets the plain formatted date, because onGetExtension appends the
                // expired note itself and would otherwise show it twice.
                EXPIRE_CACHE.put(groupId, formatExpireTime(vipExpireTime));
                VIP_STATUS_CACHE.put(groupId, vipStatus);
                OWNER_CONFIRMED.add(groupId);
                showRenewDialog(activity, groupId, expire);
            }

            @Override
            public void onError(String errorMsg) {
                if (activity.isFinishing()) {
                    return;
                }
                Toast.makeText(activity, errorMsg == null ? "无法获取私密群信息" : errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showRenewDialog(Activity activity, final String groupId, String expireText) {
        if (activity.isFinishing()) {
            return;
        }

        // The layout is built in code; 16 dp becomes 32 px at density 2.0, and the bottom padding
        // is 0.
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        final float dp = activity.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * dp);
        container.setPadding(padding, padding, padding, 0);

        final EditText activationInput = new EditText(activity);
        activationInput.setHint("请输入私密群激活码");
        container.addView(activationInput);

        try {
            new AlertDialog.Builder(activity)
                    .setTitle("私密群续费")
                    .setMessage("当前到期：" + expireText)
                    .setView(container)
                    .setPositiveButton("激活续费", (dialog, which) -> {
                        // The input is trimmed, so a code of only spaces counts as empty. The
                        // default positive-button handling still closes the dialog, so the user
                        // must reopen it.
                        String code = activationInput.getText() == null
                                ? ""
                                : activationInput.getText().toString().trim();
                        if (TextUtils.isEmpty(code)) {
                            Toast.makeText(activity, "请输入私密群激活码", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // After success, prefetchVipInfo refreshes the cache and the page with the
                        // new expiry; a failure only shows a toast.
                        IdentityManager.getInstance().renewVipGroupViaBackend(groupId, code, () -> {
                            if (!activity.isFinishing()) {
                                Toast.makeText(activity, "私密群续费成功", Toast.LENGTH_SHORT).show();
                            }
                            VipGroupRenewExtensionObserver.prefetchVipInfo(groupId);
                        }, errorMsg -> {
                            if (!activity.isFinishing()) {
                                Toast.makeText(activity, errorMsg == null ? "续费失败" : errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    })
                    .setNegativeButton("取消", null)
                    .show();
        } catch (Throwable t) {
            // Any failure while building or showing the dialog ends in this toast instead of
            // propagating.
            Context app = activity.getApplicationContext();
            Toast.makeText(app, "无法打开续费窗口，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reduces a backend time to yyyy-MM-dd. Empty input gives "—", a bare date is returned as is,
     * a value with T is parsed, a leading date is cut off, and anything else, including a parse
     * failure, comes back trimmed but unchanged.
     */
    private static String formatExpireTime(String value) {
        if (TextUtils.isEmpty(value)) {
            return "—";
        }
        String raw = value.trim();
        SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            if (raw.matches("^\\d{4}-\\d{2}-\\d{2}$")) {
                return raw;
            }
            if (raw.contains("T")) {
                // Only the first 19 characters, up to the seconds, are parsed, so fractions and
                // offsets are dropped. Only a trailing Z switches parsing to UTC; any other offset
                // is read in the device zone. The output uses the device zone, so a late UTC time
                // can show the next day's date.
                String clean = raw.length() > 19 ? raw.substring(0, 19) : raw;
                SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                if (raw.endsWith("Z")) {
                    iso.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                Date date = iso.parse(clean);
                return date == null ? raw : out.format(date);
            }
            // Catches values such as a date followed by a space and a time, keeping just the date.
            Matcher datePrefix = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2})").matcher(raw);
            if (datePrefix.find()) {
                return datePrefix.group(1);
            }
        } catch (Exception ignored) {
        }
        return raw;
    }
}
