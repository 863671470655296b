/*
 * Wraps the app's HTTP account, identity, friend and group endpoints behind one lazily created
 * instance. Each public method builds a JSON body and queues the request on a shared cached thread
 * pool, so the calling thread never blocks. It then parses the reply with org.json and posts one
 * onSuccess or onError to the main looper, which lets callers update UI directly. Login, register
 * and signature refresh also write the reply into shared stores (UserInfo,
 * IdentityCredentialCache, AppMode, VipGroupStore) on the worker thread, and only then post the
 * callback. Methods that send the stored member token read it from UserInfo when the queued task
 * runs, not when the method is called.
 */
package com.priririx.im.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.priririx.im.bean.UserInfo;
import com.priririx.im.config.APIConfig;
import com.priririx.im.identity.AppMode;
import com.priririx.im.identity.IdentityCredentialCache;
import com.priririx.im.model.AgreementData;
import com.priririx.im.model.PolicyData;
import com.priririx.im.vip.VipGroupStore;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor is private, so every caller shares one thread pool and one main-thread handler,
 * reached through getInstance.
 */
public class APIService {
    private static final String TAG = "APIService";
    /**
     * Created on the first getInstance call and never reset here; it is read and written only
     * inside the synchronized getInstance.
     */
    private static APIService instance;
    /**
     * A cached pool runs each task on an idle or new thread with no queue limit. Separate requests
     * therefore run concurrently, and their callbacks may arrive in any order rather than in call
     * order.
     */
    private ExecutorService executorService;
    /**
     * Bound to the main looper; every result and error in this class is delivered through it, so
     * callbacks run on the UI thread.
     */
    private Handler mainHandler;

    /**
     * Private so that new instances can come only from getInstance.
     */
    private APIService() {
        executorService = Executors.newCachedThreadPool();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * synchronized makes the null check and the creation one atomic step, so two threads calling
     * at the same moment still receive the same instance.
     */
    public static synchronized APIService getInstance() {
        if (instance == null) {
            instance = new APIService();
        }
        return instance;
    }

    /**
     * 获取用户协议
     */
    public void fetchUserAgreement(ApiCallback<AgreementData> callback) {
        // The request and parsing run on a pool thread and this method returns at once; the
        // outcome arrives later through the callback on the main thread.
        executorService.execute(() -> {
            try {
                String url = APIConfig.getApiUrl("/v1/public/user.agreement");
                String response = sendGetRequest(url);
                JSONObject jsonResponse = new JSONObject(response);

                // getBoolean, unlike the optBoolean used by most later methods, throws when
                // success is missing or cannot be read as a boolean. The catch below then reports
                // the JSON exception's message rather than a server message.
                if (jsonResponse.getBoolean("success")) {
                    JSONObject data = jsonResponse.getJSONObject("data");
                    // getString on each field means a reply that lacks title, content or
                    // update_time fails as a whole through the catch, rather than producing a
                    // partly filled AgreementData.
                    AgreementData agreementData = new AgreementData(
                            data.getString("title"),
                            data.getString("content"),
                            data.getString("update_time")
                    );

                    mainHandler.post(() -> callback.onSuccess(agreementData));
                } else {
                    // Falls back to a fixed text when the server answers success=false without a
                    // message.
                    String message = jsonResponse.optString("message", "Unknown error");
                    mainHandler.post(() -> callback.onError(message));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error fetching user agreement", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * 获取隐私政策
     */
    public void fetchPrivacyPolicy(ApiCallback<PolicyData> callback) {
        // Same flow and the same strict parsing rules as fetchUserAgreement, but against the
        // privacy policy endpoint and into a PolicyData.
        executorService.execute(() -> {
            try {
                String url = APIConfig.getApiUrl("/v1/public/privacy.policy");
                String response = sendGetRequest(url);
                JSONObject jsonResponse = new JSONObject(response);

                if (jsonResponse.getBoolean("success")) {
                    JSONObject data = jsonResponse.getJSONObject("data");
                    PolicyData policyData = new PolicyData(
                            data.getString("title"),
                            data.getString("content"),
                            data.getString("update_time")
                    );

                    mainHandler.post(() -> callback.onSuccess(policyData));
                } else {
                    String message = jsonResponse.optString("message", "Unknown error");
                    mainHandler.post(() -> callback.onError(message));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error fetching privacy policy", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * 发送验证码到邮箱
     */
    public void sendVerificationCode(String email, String language, ApiCallback<String> callback) {
        // Sends no member token; the body carries only the email and the language.
        executorService.execute(() -> {
            try {
                String url = APIConfig.getApiUrl("/v1/api/send.sms.code");
                JSONObject requestBody = new JSONObject();
                requestBody.put("email", email);
                requestBody.put("language", language);

                String response = sendPostRequest(url, requestBody.toString());
                JSONObject jsonResponse = new JSONObject(response);

                if (jsonResponse.getBoolean("success")) {
                    // The request_id goes back to the caller, and an absent field yields "" rather
                    // than an error. The code-checking methods below (loginWithCode,
                    // resetPassword, cancelAccount, bindEmail) each take a requestId and send it
                    // as request_id.
                    String requestId = jsonResponse.optString("request_id", "");
                    mainHandler.post(() -> callback.onSuccess(requestId));
                } else {
                    String message = jsonResponse.optString("message", "发送验证码失败");
                    mainHandler.post(() -> callback.onError(message));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error sending verification code", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * 使用邮箱或账号和密码登录
     */
    public void loginWithPassword(String account, String password, LoginCallback callback) {
        // Success runs the same store updates in the same order as registerWithPassword and
        // loginWithCode; only the request body differs.
        executorService.execute(() -> {
            try {
                String url = APIConfig.getApiUrl("/v1/member/password.login");
                JSONObject requestBody = new JSONObject();
                if (isEmail(account)) {
                    requestBody.put("email", account);
                } else {
                    requestBody.put("account", account);
                }
                requestBody.put("password", password);

                String response = sendPostRequest(url, requestBody.toString());
                JSONObject jsonResponse = new JSONObject(response);

                // getBoolean: a reply without a readable success flag throws into the catch
                // instead of being treated as failure.
                if (jsonResponse.getBoolean("success")) {
                    String userid = jsonResponse.optString("userid", "");
                    String userSig = jsonResponse.optString("user_sig", "");
                    // The fallback is null, not "". email stays null when the reply has none, and
                    // LoginCallback passes that null on to the caller.
                    String email = jsonResponse.optString("email", null);
                    String token = jsonResponse.optString("token", "");
                    // Runs before the credential stores and before the callback, so UserInfo
                    // already holds the new id fields when onSuccess runs.
                    applyLoginPriririxId(jsonResponse);
                    // The cache's 60-day default is used only when the reply has no
                    // sig_expire_seconds.
                    long sigExpireSeconds = jsonResponse.optLong("sig_expire_seconds", IdentityCredentialCache.DEFAULT_EXPIRE_SEC);
                    // Null when absent; kept in a local because the single-identity default below
                    // tests it.
                    String shadowUserId = jsonResponse.optString("shadow_user_id", null);
                    // Stores the main IM user and signature together with the optional shadow
                    // pair, each possibly null, and the expiry chosen above.
                    IdentityCredentialCache.saveFromLogin(userid, userSig, shadowUserId,
                            jsonResponse.optString("shadow_user_sig", null), sigExpireSeconds);
                    // When single_im_identity is missing it is inferred. A null or "" shadow user
                    // id gives true (single identity), and any non-empty shadow id gives false.
                    AppMode.saveFromLogin(jsonResponse.optBoolean("single_im_identity",
                            shadowUserId == null || shadowUserId.isEmpty()));
                    // Either array is null when its key is missing; VipGroupStore receives them as
                    // they are, keyed to this user id.
                    VipGroupStore.getInstance().saveFromLogin(userid, jsonResponse.optJSONArray("vip_groups"),
                            jsonResponse.optJSONArray("owned_group_members"));
                    // Posted last, after every store has been written on this worker thread, so
                    // the callback sees the saved state.
                    mainHandler.post(() -> callback.onSuccess(userid, userSig, email, token));
                } else {
                    String message = jsonResponse.optString("message", "登录失败");
                    mainHandler.post(() -> callback.onError(message));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error login with password", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * 账号 + 密码注册（成功后与登录一致，已返回 IM 签名）。
     */
    public void registerWithPassword(String account, String password, LoginCallback callback) {
        // Sends account without the email detection used by loginWithPassword. On success it
        // writes the same stores in the same order as a login, so a newly registered user starts
        // from the same state as after a login.
        executorService.execute(() -> {
            try {
                String url = APIConfig.getApiUrl("/v1/member/register");
                JSONObject requestBody = new JSONObject();
                requestBody.put("account", account);
                requestBody.put("password", password);

                String response = sendPostRequest(url, requestBody.toString());
                JSONObject jsonResponse = new JSONObject(response);

                // getBoolean again: a reply missing success fails through the catch with the
                // exception message.
                if (jsonResponse.getBoolean("success")) {
                    String userid = jsonResponse.optString("userid", "");
                    String userSig = jsonResponse.optString("user_sig", "");
                    String email = jsonResponse.optString("email", null);
                    String token = jsonResponse.optString("token", "");
                    applyLoginPriririxId(jsonResponse);
                    long sigExpireSeconds = jsonResponse.optLong("sig_expire_seconds", IdentityCredentialCache.DEFAULT_EXPIRE_SEC);
                    String shadowUserId = jsonResponse.optString("shadow_user_id", null);
                    IdentityCredentialCache.saveFromLogin(userid, userSig, shadowUserId,
                            jsonResponse.optString("shadow_user_sig", null), sigExpireSeconds);
                    AppMode.saveFromLogin(jsonResponse.optBoolean("single_im_identity",
                            shadowUserId == null || shadowUserId.isEmpty()));
                    VipGroupStore.getInstance().saveFromLogin(userid, jsonResponse.optJSONArray("vip_groups"),
                            jsonResponse.optJSONArray("owned_group_members"));
                    mainHandler.post(() -> callback.onSuccess(userid, userSig, email, token));
                } else {
                    String message = jsonResponse.optString("message", "注册失败");
                    mainHandler.post(() -> callback.onError(message));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error register with password", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    private boolean isEmail(String input) {
        if (input == null || input.isEmpty()) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(input).matches();
    }

    /**
     * 使用邮箱和验证码登录
     */
    public void loginWithCode(String email, String code, String requestId, LoginCallback callback) {
        // Email-code variant of login. It sends the email, the code and the request_id from
        // sendVerificationCode, then writes the same stores in the same order as
        // loginWithPassword.
        executorService.execute(() -> {
            try {
                String url = APIConfig.getApiUrl("/v1/member/code.verify");
                JSONObject requestBody = new JSONObject();
                requestBody.put("email", email);
                requestBody.put("code", code);
                requestBody.put("request_id", requestId);

                String response = sendPostRequest(url, requestBody.toString());
                JSONObject jsonResponse = new JSONObject(response);

                if (jsonResponse.getBoolean("success")) {
                    String userid = jsonResponse.optString("userid", "");
                    String userSig = jsonResponse.optString("user_sig", "");
                    // Named loginEmail because a lambda local may not reuse the name of the
                    // captured email parameter. It may be null when the reply has no email.
                    String loginEmail = jsonResponse.optString("email", null);
                    String token = jsonResponse.optString("token", "");
                    applyLoginPriririxId(jsonResponse);
                    long sigExpireSeconds = jsonResponse.optLong("sig_expire_seconds", IdentityCredentialCache.DEFAULT_EXPIRE_SEC);
                    String shadowUserId = jsonResponse.optString("shadow_user_id", null);
                    IdentityCredentialCache.saveFromLogin(userid, userSig, shadowUserId,
                            jsonResponse.optString("shadow_user_sig", null), sigExpireSeconds);
                    AppMode.saveFromLogin(jsonResponse.optBoolean("single_im_identity",
                            shadowUserId == null || shadowUserId.isEmpty()));
                    VipGroupStore.getInstance().saveFromLogin(userid, jsonResponse.optJSONArray("vip_groups"),
                            jsonResponse.optJSONArray("owned_group_members"));
                    mainHandler.post(() -> callback.onSuccess(userid, userSig, loginEmail, token));
                } else {
                    String message = jsonResponse.optString("message", "登录失败");
                    mainHandler.post(() -> callback.onError(message));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error login with code", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * 发送GET请求
     */
    private String sendGetRequest(String urlString) throws Exception {
        // Delegates to ApiHttp. Anything it throws propagates into the calling task's catch and
        // becomes onError.
        return ApiHttp.getOk(urlString);
    }

    /**
     * 发送POST请求
     */
    private String sendPostRequest(String urlString, String jsonBody) throws Exception {
        // Passes a null token; the endpoints that call this overload send no member token.
        return sendPostRequest(urlString, jsonBody, null);
    }

    private String sendPostRequest(String urlString, String jsonBody, String token) throws Exception {
        // token is null from the two-argument overload, "" from memberTokenOrEmpty, or the
        // caller's value from changePassword. ApiHttp receives it unchanged.
        return ApiHttp.postOk(urlString, jsonBody, token);
    }

    /**
     * 重置密码
     */
    public void resetPassword(String email, String code, String requestId, String newPassword, ApiCallback<String> callback) {
        // Sends no member token; the body carries the email, code and request_id along with the
        // new password.
        executorService.execute(() -> {
            try {
                String url = APIConfig.getApiUrl("/v1/member/password.reset");
                JSONObject requestBody = new JSONObject();
                requestBody.put("email", email);
                requestBody.put("code", code);
                requestBody.put("request_id", requestId);
                requestBody.put("password", newPassword);

                String response = sendPostRequest(url, requestBody.toString());
                JSONObject jsonResponse = new JSONObject(response);

                // With optBoolean and a false default, a reply without success counts as failure.
                // It is reported with the server message or the fixed text, never as a JSON
                // exception.
                if (jsonResponse.optBoolean("success", false)) {
                    // The success path also forwards a message, falling back to a fixed
                    // confirmation text.
                    String message = jsonResponse.optString("message", "密码修改成功");
                    mainHandler.post(() -> callback.onSuccess(message));
                } else {
                    String message = jsonResponse.optString("message", "修改密码失败");
                    mainHandler.post(() -> callback.onError(message));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error reset password", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * 登录后修改密码
     */
    public void changePassword(String oldPassword, String newPassword, String token, ApiCallback<String> callback) {
        executorService.execute(() -> {
            try {
                // The user id is read from UserInfo when the task runs, on the worker thread. The
                // token, by contrast, comes from the caller.
                String userId = UserInfo.getInstance().getUserId();
                // A null or empty id ends the task with onError before any request is sent, and
                // the return stops the rest of the lambda.
                if (TextUtils.isEmpty(userId)) {
                    mainHandler.post(() -> callback.onError("未找到登录凭证，请重新登录"));
                    return;
                }
                String url = APIConfig.getApiUrl("/v1/member/password.change");
                JSONObject requestBody = new JSONObject();
                requestBody.put("user_id", userId);
                requestBody.put("old_password", oldPassword);
                requestBody.put("new_password", newPassword);

                // Uses the three-argument overload so the caller-supplied token goes out with the
                // request.
                String response = sendPostRequest(url, requestBody.toString(), token);
                JSONObject jsonResponse = new JSONObject(response);

                if (jsonResponse.optBoolean("success", false)) {
                    String message = jsonResponse.optString("message", "密码修改成功");
                    mainHandler.post(() -> callback.onSuccess(message));
                } else {
                    String message = jsonResponse.optString("message", "修改密码失败");
                    mainHandler.post(() -> callback.onError(message));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error change password", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * 账号注销
     */
    public void cancelAccount(String email, String code, String requestId, ApiCallback<String> callback) {
        // Sends no member token; the email, code and request_id are all that identify the request.
        executorService.execute(() -> {
            try {
                String url = APIConfig.getApiUrl("/v1/member/account.cancel");
                JSONObject requestBody = new JSONObject();
                requestBody.put("email", email);
                requestBody.put("code", code);
                requestBody.put("request_id", requestId);

                String response = sendPostRequest(url, requestBody.toString());
                JSONObject jsonResponse = new JSONObject(response);

                if (jsonResponse.optBoolean("success", false)) {
                    String message = jsonResponse.optString("message", "账号注销成功");
                    mainHandler.post(() -> callback.onSuccess(message));
                } else {
                    String message = jsonResponse.optString("message", "注销账号失败");
                    mainHandler.post(() -> callback.onError(message));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error cancel account", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * 提交举报
     */
    public void report(String reportJson, ApiCallback<String> callback) {
        executorService.execute(() -> {
            try {
                String url = APIConfig.getApiUrl("/v1/member/report");
                // reportJson is sent as the body exactly as given; this method neither builds nor
                // checks it, and it sends no token.
                String response = sendPostRequest(url, reportJson);
                JSONObject jsonResponse = new JSONObject(response);

                if (jsonResponse.optBoolean("success", false)) {
                    String message = jsonResponse.optString("message", "举报提交成功");
                    mainHandler.post(() -> callback.onSuccess(message));
                } else {
                    String message = jsonResponse.optString("message", "提交举报失败");
                    mainHandler.post(() -> callback.onError(message));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error submitting report", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * 绑定邮箱
     */
    public void bindEmail(String userId, String email, String code, String requestId, ApiCallback<String> callback) {
        // Unlike changePassword, the user id comes from the caller rather than UserInfo, and no
        // token is sent.
        executorService.execute(() -> {
            try {
                String url = APIConfig.getApiUrl("/v1/member/email.bind");
                JSONObject requestBody = new JSONObject();
                requestBody.put("user_id", userId);
                requestBody.put("email", email);
                requestBody.put("code", code);
                requestBody.put("request_id", requestId);

                String response = sendPostRequest(url, requestBody.toString());
                JSONObject jsonResponse = new JSONObject(response);

                if (jsonResponse.optBoolean("success", false)) {
                    String message = jsonResponse.optString("message", "邮箱绑定成功");
                    mainHandler.post(() -> callback.onSuccess(message));
                } else {
                    String message = jsonResponse.optString("message", "绑定邮箱失败");
                    mainHandler.post(() -> callback.onError(message));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error binding email", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * 验证激活码并创建群组
     */
    public void verifyActivationCodeAndCreateGroup(
            String code,
            String groupName,
            String groupType,
            String ownerUserId,
            String introduction,
            String notification,
            String faceUrl,
            Integer maxMemberCount,
            String customGroupId,
            List<String> memberUserIds,
            ActivationCodeCallback callback) {
        executorService.execute(() -> {
            try {
                String apiUrl = APIConfig.getApiUrl("/v1/member/activation.code.verify");

                JSONObject requestBody = new JSONObject();
                requestBody.put("code", code);
                requestBody.put("group_name", groupName);
                requestBody.put("group_type", groupType);
                requestBody.put("owner_user_id", ownerUserId);

                // Optional text fields are left out when null or empty, so an empty string is
                // never sent for introduction, notification or face_url.
                if (introduction != null && !introduction.isEmpty()) {
                    requestBody.put("introduction", introduction);
                }
                if (notification != null && !notification.isEmpty()) {
                    requestBody.put("notification", notification);
                }
                if (faceUrl != null && !faceUrl.isEmpty()) {
                    requestBody.put("face_url", faceUrl);
                }
                // Only null is skipped here, so a count of 0 is still sent as 0.
                if (maxMemberCount != null) {
                    requestBody.put("max_member_count", maxMemberCount);
                }
                // A non-empty customGroupId goes out under the key group_id.
                if (customGroupId != null && !customGroupId.isEmpty()) {
                    requestBody.put("group_id", customGroupId);
                }
                if (memberUserIds != null && !memberUserIds.isEmpty()) {
                    // Wrapped in a JSONArray so the list is serialized as a JSON array of strings;
                    // a null or empty list leaves the key out.
                    requestBody.put("member_user_ids", new JSONArray(memberUserIds));
                }

                // The owner's stored token is read when the task runs, not when this method was
                // called.
                String ownerToken = UserInfo.getInstance().getToken();
                String response = sendPostRequest(apiUrl, requestBody.toString(), ownerToken);
                JSONObject jsonResponse = new JSONObject(response);

                if (jsonResponse.optBoolean("success", false)) {
                    String groupId = jsonResponse.optString("group_id", "");
                    String message = jsonResponse.optString("message", "群组创建成功");
                    // vip_enabled defaults to false when the reply omits it, and group_id defaults
                    // to "".
                    boolean vipEnabled = jsonResponse.optBoolean("vip_enabled", false);
                    mainHandler.post(() -> callback.onSuccess(groupId, message, vipEnabled));
                } else {
                    String message = jsonResponse.optString("message", "创建群组失败");
                    mainHandler.post(() -> callback.onError(message));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error verifying activation code and creating group", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void refreshImSig(String userId, LoginCallback callback) {
        // Unlike the login paths, no VipGroupStore update happens here. The refreshed signature
        // and token go to IdentityCredentialCache and UserInfo.
        executorService.execute(() -> {
            try {
                String url = APIConfig.getApiUrl("/v1/member/im.sig.refresh");
                JSONObject requestBody = new JSONObject();
                requestBody.put("user_id", userId);
                // Read when the task runs; this is the token that the refresh request sends.
                String token = UserInfo.getInstance().getToken();
                String response = sendPostRequest(url, requestBody.toString(), token);
                JSONObject jsonResponse = new JSONObject(response);
                // optBoolean: a missing success flag is treated as failure, and the return skips
                // every store update below.
                if (!jsonResponse.optBoolean("success", false)) {
                    String message = jsonResponse.optString("message", "刷新签名失败");
                    mainHandler.post(() -> callback.onError(message));
                    return;
                }
                // Falls back to the userId passed in when the reply names no user.
                String imUserId = jsonResponse.optString("userid", userId);
                String imUserSig = jsonResponse.optString("user_sig", "");
                String nextToken = jsonResponse.optString("token", "");
                long sigExpireSeconds = jsonResponse.optLong("sig_expire_seconds", IdentityCredentialCache.DEFAULT_EXPIRE_SEC);
                // Overwrites the cached pair with the refreshed one; missing shadow fields are
                // passed as null.
                IdentityCredentialCache.saveFromLogin(
                        imUserId,
                        imUserSig,
                        jsonResponse.optString("shadow_user_id", null),
                        jsonResponse.optString("shadow_user_sig", null),
                        sigExpireSeconds
                );
                applyLoginPriririxId(jsonResponse);
                // The identity mode is the refreshed account's, as after a login (switches land here).
                AppMode.saveFromLogin(jsonResponse.optBoolean("single_im_identity",
                        TextUtils.isEmpty(jsonResponse.optString("shadow_user_id", ""))));
                // An empty token or signature in the reply leaves the stored UserInfo value as it
                // was instead of blanking it. The cache above, however, was already given the
                // values as returned.
                if (nextToken != null && !nextToken.isEmpty()) {
                    UserInfo.getInstance().setToken(nextToken);
                }
                if (imUserSig != null && !imUserSig.isEmpty()) {
                    UserInfo.getInstance().setUserSig(imUserSig);
                }
                // email is always null for this callback because the refresh reply is not read for
                // it.
                mainHandler.post(() -> callback.onSuccess(imUserId, imUserSig, null, nextToken));
            } catch (Exception e) {
                Log.e(TAG, "Error refresh im sig", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * 创建普通群（Work 类型）
     */
    public void createWorkGroup(
            String ownerUserId,
            String groupName,
            String introduction,
            String notification,
            String faceUrl,
            Integer maxMemberCount,
            List<String> memberUserIds,
            GroupCreateCallback callback) {
        // Same flow as verifyActivationCodeAndCreateGroup, without an activation code, group type
        // or custom group id. The optional fields follow the same null and empty omission rules.
        executorService.execute(() -> {
            try {
                String apiUrl = APIConfig.getApiUrl("/v1/member/group.create");

                JSONObject requestBody = new JSONObject();
                requestBody.put("owner_user_id", ownerUserId);
                requestBody.put("group_name", groupName);

                if (introduction != null && !introduction.isEmpty()) {
                    requestBody.put("introduction", introduction);
                }
                if (notification != null && !notification.isEmpty()) {
                    requestBody.put("notification", notification);
                }
                if (faceUrl != null && !faceUrl.isEmpty()) {
                    requestBody.put("face_url", faceUrl);
                }
                if (maxMemberCount != null) {
                    requestBody.put("max_member_count", maxMemberCount);
                }
                if (memberUserIds != null && !memberUserIds.isEmpty()) {
                    requestBody.put("member_user_ids", new JSONArray(memberUserIds));
                }

                // The stored owner token is read here at task time.
                String ownerToken = UserInfo.getInstance().getToken();
                String response = sendPostRequest(apiUrl, requestBody.toString(), ownerToken);
                JSONObject jsonResponse = new JSONObject(response);

                if (jsonResponse.optBoolean("success", false)) {
                    String groupId = jsonResponse.optString("group_id", "");
                    String message = jsonResponse.optString("message", "群组创建成功");
                    // group_id defaults to "" when absent, so onSuccess can receive an empty id.
                    mainHandler.post(() -> callback.onSuccess(groupId, message));
                } else {
                    String message = jsonResponse.optString("message", "创建群组失败");
                    mainHandler.post(() -> callback.onError(message));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error creating work group", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * 请求服务器返回指定群下已创建的私有群列表。
     */
    public void fetchPrivateGroupsCreatedList(String userId, List<String> assistantGroupIds,
            ApiCallback<JSONArray> callback) {
        // Sends no member token; only user_id and the filtered id list go out.
        executorService.execute(() -> {
            try {
                String url = APIConfig.getApiUrl("/v1/member/private.groups.created.list");
                JSONObject requestBody = new JSONObject();
                requestBody.put("user_id", userId);
                JSONArray arr = new JSONArray();
                // A null list sends an empty group_ids array, and null or empty ids are dropped,
                // so ["g1", null, ""] sends ["g1"].
                if (assistantGroupIds != null) {
                    for (String gid : assistantGroupIds) {
                        if (gid != null && !gid.isEmpty()) {
                            arr.put(gid);
                        }
                    }
                }
                requestBody.put("group_ids", arr);
                String response = sendPostRequest(url, requestBody.toString());
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.optBoolean("success", false)) {
                    // groups is null when the reply lacks the key, and callers receive that null.
                    JSONArray groups = jsonResponse.optJSONArray("groups");
                    mainHandler.post(() -> callback.onSuccess(groups));
                } else {
                    String message = jsonResponse.optString("message", "加载失败");
                    mainHandler.post(() -> callback.onError(message));
                }
            } catch (Exception e) {
                Log.e(TAG, "fetchPrivateGroupsCreatedList", e);
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * A null reply is ignored. Otherwise the Priririx id fields are copied into UserInfo following
     * the keep-or-reset rules below.
     */
    private void applyLoginPriririxId(JSONObject json) {
        if (json == null) {
            return;
        }
        UserInfo info = UserInfo.getInstance();
        // An absent or empty priririx_id keeps the previously stored id; this method never clears
        // it.
        String priririxId = json.optString("priririx_id", "");
        if (priririxId != null && !priririxId.isEmpty()) {
            info.setPriririxId(priririxId);
        }
        // This runs after every login, register and signature refresh. Like the fields below, a
        // reply without searchable_by_priririx_id keeps the earlier value.
        if (json.has("searchable_by_priririx_id")) {
            // The key exists at this point, so the default true is stored only when its value
            // cannot be read as a boolean.
            info.setSearchableByPriririxId(json.optBoolean("searchable_by_priririx_id", true));
        }
        if (json.has("priririx_id_changes_remaining")) {
            // Present but not readable as an int, for example "x", stores 3; a numeric string such
            // as "2" is read as 2.
            info.setPriririxIdChangesRemaining(json.optInt("priririx_id_changes_remaining", 3));
        }
        // Same rule as the remaining-changes field: present but unreadable stores 3.
        if (json.has("max_priririx_id_changes_per_month")) {
            info.setMaxPriririxIdChangesPerMonth(json.optInt("max_priririx_id_changes_per_month", 3));
        }
    }

    /**
     * Turns a missing token into "". The endpoints below therefore always give ApiHttp a non-null
     * token string, unlike the null that the two-argument sendPostRequest passes.
     */
    private String memberTokenOrEmpty() {
        String token = UserInfo.getInstance().getToken();
        return token == null ? "" : token;
    }

    /**
     * POST member.priririx_id.resolve（携带会员 token）。成功回调为 priririx_id 字符串。
     */
    public void resolvePriririxId(String userId, String targetUserId, ApiCallback<String> callback) {
        executorService.execute(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                requestBody.put("user_id", userId);
                requestBody.put("target_user_id", targetUserId);
                String url = APIConfig.getApiUrl("/v1/member/priririx_id.resolve");
                // Every member endpoint from here on sends the stored token through
                // memberTokenOrEmpty at task time.
                String response = sendPostRequest(url, requestBody.toString(), memberTokenOrEmpty());
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.optBoolean("success", false)) {
                    // Checks the top-level priririx_id first and, only when that is empty,
                    // data.priririx_id. For example, {success:true,data:{priririx_id:"p1"}} yields
                    // "p1".
                    String priririxId = jsonResponse.optString("priririx_id", "");
                    if (TextUtils.isEmpty(priririxId)) {
                        JSONObject data = jsonResponse.optJSONObject("data");
                        if (data != null) {
                            priririxId = data.optString("priririx_id", "");
                        }
                    }
                    // A reply with success=true but no id in either place is still reported
                    // through onError, with a fixed message.
                    if (TextUtils.isEmpty(priririxId)) {
                        mainHandler.post(() -> callback.onError("轻聊号不可用"));
                    } else {
                        // Copied into a final local because priririxId is reassigned above and so
                        // cannot be captured by the lambda.
                        final String resolvedId = priririxId;
                        mainHandler.post(() -> callback.onSuccess(resolvedId));
                    }
                } else {
                    String message = jsonResponse.optString("message", "解析失败");
                    mainHandler.post(() -> callback.onError(message));
                }
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * POST member.priririx_id.tiers：成功回调为 items 数组（缺失时为空数组）。
     */
    public void fetchPeerIdTiers(String userId, List<String> targetUserIds, ApiCallback<JSONArray> callback) {
        executorService.execute(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                requestBody.put("user_id", userId);
                JSONArray arr = new JSONArray();
                // A null list sends an empty array, and null or empty ids are filtered out before
                // sending.
                if (targetUserIds != null) {
                    for (String id : targetUserIds) {
                        if (!TextUtils.isEmpty(id)) {
                            arr.put(id);
                        }
                    }
                }
                requestBody.put("target_user_ids", arr);
                String url = APIConfig.getApiUrl("/v1/member/priririx_id.tiers");
                String response = sendPostRequest(url, requestBody.toString(), memberTokenOrEmpty());
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.optBoolean("success", false)) {
                    JSONArray items = jsonResponse.optJSONArray("items");
                    // A missing items key becomes an empty array, so onSuccess never receives null
                    // here.
                    if (items == null) {
                        items = new JSONArray();
                    }
                    final JSONArray itemsOut = items;
                    mainHandler.post(() -> callback.onSuccess(itemsOut));
                } else {
                    String message = jsonResponse.optString("message", "查询失败");
                    mainHandler.post(() -> callback.onError(message));
                }
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * POST member.priririx_id.resolve：成功回调为 data 对象（无 data 时为完整响应）。
     */
    public void resolvePriririxIdDetail(String userId, String targetUserId, ApiCallback<JSONObject> callback) {
        // Same endpoint and body as resolvePriririxId, but returns the whole data object instead
        // of only the id, and a missing id is not treated as an error.
        executorService.execute(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                requestBody.put("user_id", userId);
                requestBody.put("target_user_id", targetUserId);
                String url = APIConfig.getApiUrl("/v1/member/priririx_id.resolve");
                String response = sendPostRequest(url, requestBody.toString(), memberTokenOrEmpty());
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.optBoolean("success", false)) {
                    JSONObject data = jsonResponse.optJSONObject("data");
                    // Falls back to the full reply when data is absent, so the result passed on is
                    // never null.
                    final JSONObject out = data != null ? data : jsonResponse;
                    mainHandler.post(() -> callback.onSuccess(out));
                } else {
                    mainHandler.post(() -> callback.onError(jsonResponse.optString("message", "解析失败")));
                }
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * POST member.friend.search：按轻聊号查用户，成功回调为 profile 对象。
     */
    public void searchUserByPriririxId(String userId, String priririxId, ApiCallback<JSONObject> callback) {
        executorService.execute(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                requestBody.put("user_id", userId);
                requestBody.put("priririx_id", priririxId);
                String url = APIConfig.getApiUrl("/v1/member/friend.search");
                String response = sendPostRequest(url, requestBody.toString(), memberTokenOrEmpty());
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.optBoolean("success", false)) {
                    // profile is null when the reply omits it; the null is passed to onSuccess as
                    // it is.
                    JSONObject profile = jsonResponse.optJSONObject("profile");
                    mainHandler.post(() -> callback.onSuccess(profile));
                } else {
                    String message = jsonResponse.optString("message", "搜索失败");
                    mainHandler.post(() -> callback.onError(message));
                }
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * 经后端 friend.request 发好友申请，成功回调为提示文案。
     */
    public void requestFriendViaBackend(String userId, String targetPriririxId, String wording,
            ApiCallback<String> callback) {
        // prepareFriendByPriririxId already posts its result to the main thread, so this adapter
        // forwards it directly without a second post. The caller still gets its callback on the
        // main thread.
        prepareFriendByPriririxId(userId, targetPriririxId, wording, new ApiCallback<JSONObject>() {
            // Runs on the main thread because prepareFriendByPriririxId posts its result there.
            @Override
            public void onSuccess(JSONObject data) {
                // Takes the message from the prepared data; the fixed text is used only when there
                // is no data or no message.
                String msg = data != null ? data.optString("message", "申请已提交，等待对方同意！") : "申请已提交，等待对方同意！";
                callback.onSuccess(msg);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * POST friend_grant member.friend.request：返回与 prepareFriendFromGroup 兼容的 data 对象（含 target_user_id、message、grant_ok）。
     */
    public void prepareFriendByPriririxId(String userId, String targetPriririxId, String wording,
            ApiCallback<JSONObject> callback) {
        // The result has the same shape as the one from prepareFriendFromGroup (target_user_id,
        // message, grant_ok), so callers can handle both the same way.
        executorService.execute(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                requestBody.put("user_id", userId);
                requestBody.put("target_priririx_id", targetPriririxId);
                // Only a null wording is omitted; an empty string is still sent.
                if (wording != null) {
                    requestBody.put("wording", wording);
                }
                // Built with getFriendGrantApiUrl rather than getApiUrl, as in
                // prepareFriendFromGroup.
                String url = APIConfig.getFriendGrantApiUrl("/v1/member/friend.request");
                String response = sendPostRequest(url, requestBody.toString(), memberTokenOrEmpty());
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.optBoolean("success", false)) {
                    JSONObject data = jsonResponse.optJSONObject("data");
                    // A missing data object becomes an empty one so the fields below can still be
                    // added.
                    if (data == null) {
                        data = new JSONObject();
                    }
                    // target_user_id is copied from the top level only when data lacks it and the
                    // top level has it. For example, data {} with a top-level "u9" becomes
                    // {target_user_id:"u9"}.
                    if (TextUtils.isEmpty(data.optString("target_user_id", ""))
                            && !TextUtils.isEmpty(jsonResponse.optString("target_user_id", ""))) {
                        data.put("target_user_id", jsonResponse.optString("target_user_id", ""));
                    }
                    // message and grant_ok overwrite whatever data carried. message takes the
                    // top-level text or the default, and grant_ok is always true on this success
                    // path.
                    data.put("message", jsonResponse.optString("message", "申请已提交，等待对方同意！"));
                    data.put("grant_ok", true);
                    final JSONObject out = data;
                    mainHandler.post(() -> callback.onSuccess(out));
                } else {
                    String message = jsonResponse.optString("message", "申请失败");
                    mainHandler.post(() -> callback.onError(message));
                }
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * 群内校验：是否可对目标用户发起好友申请。
     */
    public void checkFriendFromGroup(String userId, String groupId, String targetUserId,
            ApiCallback<JSONObject> callback) {
        // Returns the whole reply on success rather than a data object, so callers read its fields
        // straight from the top level.
        executorService.execute(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                requestBody.put("user_id", userId);
                requestBody.put("group_id", groupId);
                requestBody.put("target_user_id", targetUserId);
                String url = APIConfig.getApiUrl("/v1/member/friend.check.from_group");
                String response = sendPostRequest(url, requestBody.toString(), memberTokenOrEmpty());
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.optBoolean("success", false)) {
                    mainHandler.post(() -> callback.onSuccess(jsonResponse));
                } else {
                    mainHandler.post(() -> callback.onError(jsonResponse.optString("message", "校验失败")));
                }
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * 群聊内申请添加好友，成功回调为提示文案。
     */
    public void requestFriendFromGroup(String userId, String groupId, String targetUserId, String wording,
            ApiCallback<String> callback) {
        // Same adapter shape as requestFriendViaBackend: the inner callback already runs on the
        // main thread, so it is forwarded without a second post.
        prepareFriendFromGroup(userId, groupId, targetUserId, wording, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                // Starts from the default text and replaces it with data's message when data is
                // present; a missing message keeps the default.
                String msg = "申请已提交，等待对方同意！";
                if (data != null) {
                    msg = data.optString("message", msg);
                }
                callback.onSuccess(msg);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * 群聊内申请：向后端请求 friend_grant，返回 data 对象（含 target_user_id、message、grant_ok）。
     */
    public void prepareFriendFromGroup(String userId, String groupId, String targetUserId, String wording,
            ApiCallback<JSONObject> callback) {
        executorService.execute(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                requestBody.put("user_id", userId);
                requestBody.put("group_id", groupId);
                requestBody.put("target_user_id", targetUserId);
                if (wording != null) {
                    requestBody.put("wording", wording);
                }
                // Friend-grant URL helper, as in prepareFriendByPriririxId, but with the group
                // variant of the path.
                String url = APIConfig.getFriendGrantApiUrl("/v1/member/friend.request.from_group");
                String response = sendPostRequest(url, requestBody.toString(), memberTokenOrEmpty());
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.optBoolean("success", false)) {
                    JSONObject data = jsonResponse.optJSONObject("data");
                    if (data == null) {
                        data = new JSONObject();
                    }
                    // Unlike prepareFriendByPriririxId, a missing target_user_id is filled from
                    // the caller's targetUserId argument rather than from the reply's top level.
                    if (TextUtils.isEmpty(data.optString("target_user_id", ""))) {
                        data.put("target_user_id", targetUserId);
                    }
                    // As in the priririx-id variant, message and grant_ok are always overwritten
                    // on success.
                    data.put("message", jsonResponse.optString("message", "申请已提交，等待对方同意！"));
                    data.put("grant_ok", true);
                    final JSONObject out = data;
                    mainHandler.post(() -> callback.onSuccess(out));
                } else {
                    String message = jsonResponse.optString("message", "申请失败");
                    mainHandler.post(() -> callback.onError(message));
                }
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * On success it forwards the server message or the fixed text; the reply body is not otherwise
     * read.
     */
    public void acceptFriendViaBackend(String userId, String fromPriririxId, String fromUserId,
            ApiCallback<String> callback) {
        executorService.execute(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                requestBody.put("user_id", userId);
                // A non-empty priririx id takes precedence, and from_user_id is sent only when
                // there is none.
                if (fromPriririxId != null && !fromPriririxId.isEmpty()) {
                    requestBody.put("from_priririx_id", fromPriririxId);
                } else {
                    requestBody.put("from_user_id", fromUserId);
                }
                String url = APIConfig.getApiUrl("/v1/member/friend.accept");
                String response = sendPostRequest(url, requestBody.toString(), memberTokenOrEmpty());
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.optBoolean("success", false)) {
                    mainHandler.post(() -> callback.onSuccess(jsonResponse.optString("message", "已添加好友")));
                } else {
                    mainHandler.post(() -> callback.onError(jsonResponse.optString("message", "操作失败")));
                }
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * 通知对方申请人已同意好友申请
     */
    public void notifyFriendAccepted(String userId, String toUserId, ApiCallback<String> callback) {
        // Sends the member token together with both user ids; only the message comes back to the
        // caller.
        executorService.execute(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                requestBody.put("user_id", userId);
                requestBody.put("to_user_id", toUserId);
                String url = APIConfig.getApiUrl("/v1/member/friend.accept_notify");
                String response = sendPostRequest(url, requestBody.toString(), memberTokenOrEmpty());
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.optBoolean("success", false)) {
                    mainHandler.post(() -> callback.onSuccess(jsonResponse.optString("message", "已发送")));
                } else {
                    mainHandler.post(() -> callback.onError(jsonResponse.optString("message", "发送失败")));
                }
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * The result is handled exactly as in acceptFriendViaBackend; only the endpoint and the fixed
     * texts differ.
     */
    public void rejectFriendViaBackend(String userId, String fromPriririxId, String fromUserId,
            ApiCallback<String> callback) {
        executorService.execute(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                requestBody.put("user_id", userId);
                // Same precedence as acceptFriendViaBackend: the priririx id first, otherwise the
                // user id.
                if (fromPriririxId != null && !fromPriririxId.isEmpty()) {
                    requestBody.put("from_priririx_id", fromPriririxId);
                } else {
                    requestBody.put("from_user_id", fromUserId);
                }
                String url = APIConfig.getApiUrl("/v1/member/friend.reject");
                String response = sendPostRequest(url, requestBody.toString(), memberTokenOrEmpty());
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.optBoolean("success", false)) {
                    mainHandler.post(() -> callback.onSuccess(jsonResponse.optString("message", "已拒绝")));
                } else {
                    mainHandler.post(() -> callback.onError(jsonResponse.optString("message", "操作失败")));
                }
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void fetchIncomingFriendRequests(String userId, ApiCallback<JSONArray> callback) {
        executorService.execute(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                requestBody.put("user_id", userId);
                // The friend.list endpoint is read for its requests array, which onSuccess
                // receives.
                String url = APIConfig.getApiUrl("/v1/member/friend.list");
                String response = sendPostRequest(url, requestBody.toString(), memberTokenOrEmpty());
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.optBoolean("success", false)) {
                    // requests is null when the reply omits it; there is no empty-array fallback
                    // here, unlike fetchPeerIdTiers.
                    mainHandler.post(() -> callback.onSuccess(jsonResponse.optJSONArray("requests")));
                } else {
                    mainHandler.post(() -> callback.onError(jsonResponse.optString("message", "加载失败")));
                }
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void fetchPriririxIdProfile(String userId, ApiCallback<JSONObject> callback) {
        executorService.execute(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                requestBody.put("user_id", userId);
                String url = APIConfig.getApiUrl("/v1/member/priririx_id.info");
                String response = sendPostRequest(url, requestBody.toString(), memberTokenOrEmpty());
                JSONObject root = new JSONObject(response);
                if (root.optBoolean("success", false)) {
                    // data may be null; the whole reply is not used as a fallback here, unlike in
                    // resolveGroupNo.
                    mainHandler.post(() -> callback.onSuccess(root.optJSONObject("data")));
                } else {
                    mainHandler.post(() -> callback.onError(root.optString("message", "获取失败")));
                }
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void changePriririxId(String userId, String newPriririxId, ApiCallback<JSONObject> callback) {
        executorService.execute(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                requestBody.put("user_id", userId);
                requestBody.put("new_priririx_id", newPriririxId);
                String url = APIConfig.getApiUrl("/v1/member/priririx_id.change");
                String response = sendPostRequest(url, requestBody.toString(), memberTokenOrEmpty());
                JSONObject root = new JSONObject(response);
                if (root.optBoolean("success", false)) {
                    // Passes the whole reply. This method does not write the new id or the change
                    // counters into UserInfo; they reach the caller only through this object.
                    mainHandler.post(() -> callback.onSuccess(root));
                } else {
                    mainHandler.post(() -> callback.onError(root.optString("message", "修改失败")));
                }
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void updatePriririxSearchPrivacy(String userId, boolean searchableByPriririxId,
            ApiCallback<String> callback) {
        executorService.execute(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                requestBody.put("user_id", userId);
                requestBody.put("searchable_by_priririx_id", searchableByPriririxId);
                String url = APIConfig.getApiUrl("/v1/member/privacy.priririx");
                String response = sendPostRequest(url, requestBody.toString(), memberTokenOrEmpty());
                JSONObject root = new JSONObject(response);
                // UserInfo's searchable flag is not updated here; only the message text comes
                // back.
                if (root.optBoolean("success", false)) {
                    mainHandler.post(() -> callback.onSuccess(root.optString("message", "设置成功")));
                } else {
                    mainHandler.post(() -> callback.onError(root.optString("message", "设置失败")));
                }
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * 解析群号为群详情。
     */
    public void resolveGroupNo(String userId, String groupNo, ApiCallback<JSONObject> callback) {
        // Delegates with requireSearchable false, so require_searchable is left out of the body.
        resolveGroupNo(userId, groupNo, false, callback);
    }

    /**
     * 解析群号；{@code requireSearchable} 为 true 时请求中附带 require_searchable。
     */
    public void resolveGroupNo(String userId, String groupNo, boolean requireSearchable,
            ApiCallback<JSONObject> callback) {
        executorService.execute(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                requestBody.put("user_id", userId);
                requestBody.put("group_no", groupNo);
                // The key is written only when true, so false is never sent.
                if (requireSearchable) {
                    requestBody.put("require_searchable", true);
                }
                String url = APIConfig.getApiUrl("/v1/member/group.no.resolve");
                String response = sendPostRequest(url, requestBody.toString(), memberTokenOrEmpty());
                JSONObject root = new JSONObject(response);
                if (root.optBoolean("success", false)) {
                    JSONObject data = root.optJSONObject("data");
                    // As in resolvePriririxIdDetail, the result is either data or the whole reply.
                    final JSONObject out = data != null ? data : root;
                    mainHandler.post(() -> callback.onSuccess(out));
                } else {
                    mainHandler.post(() -> callback.onError(root.optString("message", "解析失败")));
                }
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    /**
     * 获取群专属群号。
     */
    public void fetchGroupNo(String userId, String groupId, ApiCallback<JSONObject> callback) {
        executorService.execute(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                requestBody.put("user_id", userId);
                requestBody.put("group_id", groupId);
                String url = APIConfig.getApiUrl("/v1/member/group.no.get");
                String response = sendPostRequest(url, requestBody.toString(), memberTokenOrEmpty());
                JSONObject root = new JSONObject(response);
                if (root.optBoolean("success", false)) {
                    JSONObject data = root.optJSONObject("data");
                    // Same fallback: the data object when present, otherwise the whole reply, so
                    // the result is never null.
                    final JSONObject out = data != null ? data : root;
                    mainHandler.post(() -> callback.onSuccess(out));
                } else {
                    mainHandler.post(() -> callback.onError(root.optString("message", "获取失败")));
                }
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    public void setGroupNoSearchable(String userId, String groupId, boolean searchable,
            ApiCallback<String> callback) {
        executorService.execute(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                requestBody.put("user_id", userId);
                requestBody.put("group_id", groupId);
                // Unlike require_searchable in resolveGroupNo, searchable is always sent, whether
                // true or false.
                requestBody.put("searchable", searchable);
                String url = APIConfig.getApiUrl("/v1/member/group.no.searchable");
                String response = sendPostRequest(url, requestBody.toString(), memberTokenOrEmpty());
                JSONObject root = new JSONObject(response);
                if (root.optBoolean("success", false)) {
                    mainHandler.post(() -> callback.onSuccess(root.optString("message", "设置成功")));
                } else {
                    mainHandler.post(() -> callback.onError(root.optString("message", "设置失败")));
                }
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }
        });
    }

    // Callback 接口
    public interface ApiCallback<T> {
        /**
         * Called on the main thread. result can be null where a reply key such as groups, profile,
         * requests or data is absent.
         */
        void onSuccess(T result);
        /**
         * errorMessage is the server message, a fixed fallback text, or an exception message,
         * which can itself be null.
         */
        void onError(String errorMessage);
    }

    public interface LoginCallback {
        /**
         * Used by login, register and signature refresh. email may be null, and refreshImSig
         * always passes null for it.
         */
        void onSuccess(String userid, String userSig, String email, String token);
        void onError(String errorMessage);
    }

    public interface ActivationCodeCallback {
        /**
         * vipEnabled is false when the reply omits it, and groupId is "" when the reply has none.
         */
        void onSuccess(String groupId, String message, boolean vipEnabled);
        void onError(String errorMessage);
    }

    public interface GroupCreateCallback {
        /**
         * Like ActivationCodeCallback without the VIP flag; groupId is "" when the reply has none.
         */
        void onSuccess(String groupId, String message);
        void onError(String errorMessage);
    }
}
