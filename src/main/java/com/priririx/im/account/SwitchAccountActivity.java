/*
 * Lists the accounts kept on this device, marks the one that is signed in, and lets the user
 * switch to an account, sign in again, add an account or remove one. onCreate wires the buttons
 * and the adapter. onResume first records the live session through AccountStore when a token
 * exists, then calls reload, which refills the shared data list that the adapter reads by
 * position. A row tap either closes the page, opens the login page, or starts
 * AccountSwitcher.switchTo. Removal goes through a confirm dialog, and the signed-in account is
 * refused there.
 */
package com.priririx.im.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priririx.im.R;
import com.priririx.im.bean.UserInfo;
import com.priririx.im.login.LoginForDevActivity;
import com.tencent.qcloud.tuicore.util.ToastUtil;
import com.tencent.qcloud.tuikit.timcommon.component.activities.BaseLightActivity;
import com.tencent.qcloud.tuikit.timcommon.component.dialog.TUIKitDialog;
import com.tencent.qcloud.tuikit.timcommon.component.impl.GlideEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * 切换账号页。单击条目切换到该账号；
 * 右侧删除按钮从本机列表删除该账号。
 */
public class SwitchAccountActivity extends BaseLightActivity {

    /**
     * Intent extra key. When it is true, the back button and a plain login both open the login
     * page and finish this page.
     */
    public static final String EXTRA_FROM_LOGOUT = "from_logout";

    /**
     * Backing list for the adapter. Only reload changes it, and reload always notifies the adapter
     * afterwards, so positions stay in step with the rows.
     */
    private final List<AccountRecord> data = new ArrayList<>();
    private AccountAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_account);

        findViewById(R.id.btn_back).setOnClickListener(v -> {
            // 从退出流程跳进来时，返回应回到登录页；其它入口则正常关闭。
            if (getIntent().getBooleanExtra(EXTRA_FROM_LOGOUT, false)) {
                startLogin(false);
            } else {
                finish();
            }
        });
        findViewById(R.id.btn_add_account).setOnClickListener(v -> startLogin(true));

        RecyclerView list = findViewById(R.id.account_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AccountAdapter();
        list.setAdapter(adapter);

        // onResume runs right after this on first open and reloads again, after the current
        // session has been upserted.
        reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 有登录会话时先把当前会话写入一次，保证列表至少有当前账号。
        if (!TextUtils.isEmpty(UserInfo.getInstance().getToken())) {
            AccountStore.upsertFromCurrentSession();
        }
        reload();
    }

    private void reload() {
        data.clear();
        data.addAll(AccountStore.list());
        // The whole list is replaced, so a full refresh is used. Rebinding also recomputes each
        // row's current-account tag.
        adapter.notifyDataSetChanged();
    }

    /**
     * With addAccount true, the account being left is saved first so it stays in the list. The
     * login page is marked as adding an account, and this page stays on the back stack. Otherwise
     * a plain login is opened, and this page finishes only when it was entered from logout.
     */
    private void startLogin(boolean addAccount) {
        if (addAccount) {
            AccountStore.upsertFromCurrentSession();
            Intent intent = new Intent(this, LoginForDevActivity.class);
            intent.putExtra("extra_add_account", true);
            startActivity(intent);
            return;
        }
        startActivity(new Intent(this, LoginForDevActivity.class));
        if (getIntent().getBooleanExtra(EXTRA_FROM_LOGOUT, false)) {
            finish();
        }
    }

    /**
     * Prefers the real user id and falls back to the plain user id. Returns an empty string
     * instead of null for the row comparison.
     */
    private String currentUserId() {
        String id = UserInfo.getInstance().getRealUserId();
        if (TextUtils.isEmpty(id)) {
            id = UserInfo.getInstance().getUserId();
        }
        return id == null ? "" : id;
    }

    /**
     * isCurrent is the value captured when the row was bound, not looked up again when the button
     * is pressed. The current account is never removed here: only a toast is shown.
     */
    private void confirmRemove(AccountRecord account, boolean isCurrent) {
        new TUIKitDialog(this)
                .builder()
                .setCancelable(true)
                .setCancelOutside(true)
                .setTitle(getString(R.string.remove_account_tip))
                .setDialogWidth(0.75f)
                .setPositiveButton(getString(com.tencent.timpush.fcm.R.string.sure), v -> {
                    if (isCurrent) {
                        ToastUtil.toastLongMessage(getString(R.string.remove_current_account_tip));
                        return;
                    }
                    // The account is removed by userId, then the list is re-read from the store so
                    // the deleted row disappears.
                    AccountStore.remove(account.userId);
                    reload();
                })
                .setNegativeButton(getString(com.tencent.timpush.fcm.R.string.cancel), v -> {
                })
                .show();
    }

    /**
     * Reads the outer data list directly, so the item count is always data.size().
     */
    private class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.VH> {

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_switch_account, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            AccountRecord record = data.get(position);
            holder.name.setText(record.displayName());
            holder.userId.setText(record.userId);

            // 当前登录账号标识：userId 命中且 token 仍存在。
            boolean isCurrent = TextUtils.equals(currentUserId(), record.userId)
                    && !TextUtils.isEmpty(UserInfo.getInstance().getToken());
            // For example, if currentUserId() returns "a1", the record's userId is "a1" and the
            // token is not empty, the tag is shown. If the token is empty, the tag is hidden even
            // though the ids match.
            holder.currentTag.setVisibility(isCurrent ? View.VISIBLE : View.GONE);

            if (!TextUtils.isEmpty(record.avatar)) {
                GlideEngine.loadImage(holder.avatar, record.avatar);
            } else {
                holder.avatar.setImageResource(com.tencent.qcloud.tuikit.tuipollplugin.R.drawable.core_default_user_icon_light);
            }

            // Checks run in order: the current account closes the page, a record that is not valid
            // goes to login, a switch already running is ignored, and otherwise a switch starts.
            holder.itemRoot.setOnClickListener(v -> {
                if (isCurrent) {
                    finish();
                    return;
                }
                if (!record.isValid()) {
                    ToastUtil.toastLongMessage("请重新登录该账号");
                    Intent intent = new Intent(SwitchAccountActivity.this, LoginForDevActivity.class);
                    // Add-account mode, so the live session does not redirect the form away.
                    intent.putExtra("extra_add_account", true);
                    // The login account is passed on only when the record has one, so the form is
                    // prefilled only then.
                    if (!TextUtils.isEmpty(record.loginAccount)) {
                        intent.putExtra("extra_prefill_account", record.loginAccount);
                    }
                    startActivity(intent);
                    return;
                }
                // Keeps a second switch from starting while one is still running. The user just
                // gets a short toast.
                if (AccountSwitcher.isSwitching()) {
                    ToastUtil.toastShortMessage(getString(R.string.switching_account));
                    return;
                }
                ToastUtil.toastLongMessage(getString(R.string.switching_account));
                AccountSwitcher.switchTo(SwitchAccountActivity.this, record);
            });

            // Passes the bind-time isCurrent so the dialog can refuse to remove the signed-in
            // account.
            holder.btnRemove.setOnClickListener(v -> confirmRemove(record, isCurrent));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Caches the item layout's child views once per holder so binding does not repeat the
         * lookups.
         */
        class VH extends RecyclerView.ViewHolder {
            View itemRoot;
            ImageView avatar;
            TextView name;
            TextView userId;
            TextView currentTag;
            TextView btnRemove;

            VH(@NonNull View v) {
                super(v);
                itemRoot = v.findViewById(R.id.item_root);
                avatar = v.findViewById(R.id.avatar);
                name = v.findViewById(R.id.name);
                userId = v.findViewById(R.id.user_id);
                currentTag = v.findViewById(R.id.current_tag);
                btnRemove = v.findViewById(R.id.btn_remove);
            }
        }
    }
}
