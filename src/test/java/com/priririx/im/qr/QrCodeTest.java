/*
 * Exercises the QR features with native graphics, so the rendered QR bitmaps are real images the
 * scanner can decode. MyQRCodeActivity shows, copies and saves the logged-in user's card.
 * GroupQRCodeActivity is reached through the group-profile extension item. ScanQRCodeActivity
 * decodes a picture or a camera result and then opens add-friend, joins a group, sends a join
 * application, opens the chat or shows a refusal toast. Tests chain these pages: an image made
 * while logged in as one user is fed to the scanner after logging in as another, through
 * pickFromAlbum, which answers the album pick with a content URI whose bytes are registered on the
 * shadow resolver.
 */
package com.priririx.im.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priririx.im.AppTest;
import com.priririx.im.R;
import com.priririx.im.bean.UserInfo;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.qcloud.tuicore.StandInPageActivity;
import com.tencent.qcloud.tuicore.TUICore;
import com.tencent.qcloud.tuicore.interfaces.TUIExtensionInfo;
import com.tencent.qcloud.tuikit.timcommon.bean.GroupProfileBean;
import com.tencent.qcloud.tuikit.tuicontact.bean.ContactItemBean;
import com.tencent.qcloud.tuikit.tuicontact.classicui.pages.AddMoreDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.im.ImServer;

/** My QR card, scanning it and a group's QR, the group QR page. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeTest extends AppTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void cardSavedByOneUserIsFoundFromTheAlbumByAnother() throws Exception {
        register("alice_qr");
        register("bob_qr");
        logIn("alice_qr");
        String pidA = UserInfo.getInstance().getPriririxId();
        MyQRCodeActivity card = Robolectric.buildActivity(MyQRCodeActivity.class).setup().get();
        // The card fills its labels after loading, so the test waits until the id label shows the
        // id.
        waitFor(() -> text(card, R.id.tv_id).equals("轻聊号: " + pidA));
        assertEquals("alice_qr", text(card, R.id.tv_name));

        // Tapping the id copies the bare id, without the label text.
        card.findViewById(R.id.tv_id).performClick();
        ClipboardManager clip = (ClipboardManager) card.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(pidA, clip.getPrimaryClip().getItemAt(0).getText().toString());

        // Save: the first MediaStore row (id 1) gets the JPEG bytes.
        ShadowContentResolver media = shadowOf(card.getContentResolver());
        media.setNextDatabaseIdForInserts(0);
        Uri saved = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Registering an output stream for that URI captures the bytes the app writes, so the
        // saved JPEG can be scanned later.
        media.registerOutputStream(saved, jpeg);
        card.findViewById(R.id.btn_save).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("image/jpeg", media.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Images.Media.MIME_TYPE));

        // Android 9 and lower: the storage permission is asked for before anything is written.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            card.findViewById(R.id.btn_save).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(card).getLastRequestedPermission().requestedPermissions[0]);
        // Under Robolectric the permission request shows up as a started activity with this
        // action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(card).getNextStartedActivity().getAction());
        // Still only one insert: the second save stopped at the permission request and wrote
        // nothing.
        assertEquals(1, media.getInsertStatements().size());

        card.findViewById(R.id.tv_scan_link).performClick();
        assertEquals(ScanQRCodeActivity.class.getName(),
                shadowOf(card).getNextStartedActivity().getComponent().getClassName());

        logIn("bob_qr");
        // Bob scans alice's saved card from the album. The scanner looks up the id, opens the
        // add-friend page with the found contact and finishes.
        ScanQRCodeActivity scan = pickFromAlbum(jpeg.toByteArray());
        waitFor(() -> scan.isFinishing());
        Intent addFriend = shadowOf(scan).getNextStartedActivity();
        assertEquals(AddMoreDetailActivity.class.getName(), addFriend.getComponent().getClassName());
        ContactItemBean found = (ContactItemBean) addFriend.getSerializableExtra("content");
        assertEquals(pidA, found.getId());
        assertEquals("alice_qr", found.getNickName());
        // Decoding the card's bitmap directly shows that the payload is JSON carrying the id under
        // "priririx_id".
        assertEquals(pidA, new JSONObject(scan.decodeQRCode(qrImage(card))).getString("priririx_id"));
    }

    @Test
    public void groupQrFromTheProfileItemLetsANonMemberJoinAndOpenTheChat() {
        String owner = register("olivia_g");
        String bob = register("bob_g");
        String group = ImServer.createGroup(null, "Meeting", "周末爬山", owner, null);
        logIn("olivia_g");
        // A group whose join option forbids joining gets no QR item, so nobody can be invited by
        // QR.
        assertTrue(profileItems(group, V2TIMGroupInfo.V2TIM_GROUP_ADD_FORBID).isEmpty());
        List<TUIExtensionInfo> items = profileItems(group, V2TIMGroupInfo.V2TIM_GROUP_ADD_ANY);
        assertEquals("群二维码", items.get(0).getText());
        // The item's listener is called with a null view, and the page is started from the
        // application context, so the Intent is read from the application's shadow.
        items.get(0).getExtensionListener().onClicked(null);
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(GroupQRCodeActivity.class.getName(), open.getComponent().getClassName());

        GroupQRCodeActivity page = Robolectric.buildActivity(GroupQRCodeActivity.class, open).setup().get();
        waitFor(() -> text(page, R.id.tv_name).equals("周末爬山"));
        // The copy hint stays hidden on the group page.
        assertEquals(View.GONE, page.findViewById(R.id.tv_copy_hint).getVisibility());
        Bitmap qr = qrImage(page);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The rendered group QR is re-encoded as PNG so it can be fed through the album path as
        // bob.
        qr.compress(Bitmap.CompressFormat.PNG, 100, png);

        logIn("bob_g");
        pickFromAlbum(png.toByteArray());
        waitFor(() -> "加入群成功".equals(ShadowToast.getTextOfLatestToast()));
        // Half a second of main-looper time lets the chat page start after the join toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertChatOpened(group);
        // Bob joined as a plain member.
        assertEquals(ImServer.ROLE_MEMBER, ImServer.memberRole(group, bob));
    }

    @Test
    public void eachScannedCaseGetsItsOutcome() {
        String owner = register("olivia_s");
        String bob = register("bob_s");
        String auth = ImServer.createGroup(null, "Public", "需审批", owner, null);
        String forbid = ImServer.createGroup(null, "Work", "不可加入", owner, null);
        String mine = ImServer.createGroup(null, "Meeting", "已加入", owner, Collections.singletonList(bob));
        logIn("bob_s");
        ScanQRCodeActivity scan = Robolectric.buildActivity(ScanQRCodeActivity.class).setup().get();

        // Scanning the "Public" group files a join application for bob instead of adding him. The
        // assertion below checks that the application list holds only him.
        scan(scan, "{\"type\":\"group\",\"groupID\":\"" + auth + "\"}", "加群申请已发送，请等待群主或管理员审批");
        assertEquals(Collections.singletonList(bob), ImServer.joinApplications(auth));
        // Braced text that is no JSON: the plain-text scan reads the card's key.
        scan(scan, "{\"priririx_id\":\"99999999\" \"x\"}", "未找到该轻聊号用户");
        // The "Work" group refuses joining by QR, and an unknown id like "g404" gets the not-found
        // message.
        scan(scan, "{\"type\":\"group\",\"groupID\":\"" + forbid + "\"}", "该群不允许加入");
        scan(scan, "{\"type\":\"group\",\"groupID\":\"g404\"}", "群不存在或已解散");
        // A user payload whose id has no account gets the same refusal as the plain-text card.
        scan(scan, "{\"type\":\"user\",\"userID\":\"99999999\"}", "未找到该轻聊号用户");
        // The sum being zero is how the test checks that none of these scans made bob a member.
        assertEquals(0, ImServer.memberRole(auth, bob) + ImServer.memberRole(forbid, bob));

        // Bob already belongs to this group, so the scan shows no toast. The scanner finishes and
        // opens the group chat.
        scan.barcodeResult(new BarcodeResult(new Result("{\"type\":\"group\",\"groupID\":\"" + mine + "\"}",
                null, null, BarcodeFormat.QR_CODE), null));
        waitFor(scan::isFinishing);
        assertChatOpened(mine);
    }

    private static Bitmap qrImage(Activity page) {
        // Assumes the QR view holds a BitmapDrawable. Any other drawable makes the cast fail.
        return ((BitmapDrawable) ((ImageView) page.findViewById(R.id.iv_qr_code)).getDrawable()).getBitmap();
    }

    /** The camera callback reports the text; the scanner answers with the toast. */
    private static void scan(ScanQRCodeActivity scan, String text, String toast) {
        scan.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The group-profile page's settings items for a group with this join option. */
    private static List<TUIExtensionInfo> profileItems(String groupId, int addOpt) {
        GroupProfileBean bean = new GroupProfileBean();
        bean.setGroupID(groupId);
        bean.setAddOpt(addOpt);
        Map<String, Object> param = new HashMap<>();
        param.put("TUIChatGroupProfileBean", bean);
        List<TUIExtensionInfo> items = TUICore.getExtensionList("TUIChatGroupProfileSettingsItemExtension", param);
        // Keeping only the QR item means other extension rows cannot shift index 0 or make the
        // emptiness check pass or fail.
        items.removeIf(i -> !"群二维码".equals(i.getText()));
        return items;
    }

    private static void assertChatOpened(String groupId) {
        // Reads and consumes the next Intent started on the application. Chats open through
        // StandInPageActivity, with the page name in an extra and the group id in "chatId".
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("TUIGroupChatActivity", chat.getStringExtra(StandInPageActivity.EXTRA_PAGE));
        assertEquals(groupId, chat.getStringExtra("chatId"));
    }

    /** Opens the scanner, taps the album and hands back a picture with these bytes. */
    private static ScanQRCodeActivity pickFromAlbum(byte[] image) {
        Application app = RuntimeEnvironment.getApplication();
        // The camera permission is granted before setup, so the scanner is built as if the user
        // had already allowed it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ScanQRCodeActivity scan = Robolectric.buildActivity(ScanQRCodeActivity.class).setup().get();
        Uri picked = Uri.parse("content://media/external/images/media/99");
        // When the scanner opens the picked URI, it reads exactly these bytes.
        shadowOf(scan.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
        scan.findViewById(R.id.btn_album).performClick();
        Intent pick = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returning RESULT_OK with the URI as data stands for the user choosing that picture.
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        return scan;
    }
}
