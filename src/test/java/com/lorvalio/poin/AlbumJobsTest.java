/*
 * Runs the album screens end to end under Robolectric: each test logs in through AppStart,
 * launches home and drives real views (clicks, typing, touch pulls, popup buttons). It then waits
 * with AppStart.waitUntil until the screens or the Backend's maps and request log reach the
 * expected state. The Backend is started and reset before every test, and tests seed or change its
 * albums, photos, messages and users directly to steer what the app loads. Picture picking is
 * played through Robolectric's started-activity and result plumbing by pickPhoto, and return to a
 * screen is played by resume and answer. MyApplication's static change flags are cleared first
 * because the app reads them on resume.
 */
package com.lorvalio.poin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvalio.poin.backend.Backend;
import com.lorvalio.poin.host.AppStart;
import com.lorvalio.poin.model.AlbumData;
import com.lorvalio.poin.utils.SharedObjectUtils;
import com.lorvalio.poin.view.pulltorefresh.PullToRefreshScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;

/** The album jobs, each driven from the app's start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {

	/**
	 * The in-process server these tests talk to; tests write its maps to set up a case and read
	 * its log to prove which requests were or were not sent.
	 */
	private Backend backend;

	@Before
	public void setUp() {
		backend = Backend.start();
		// Reset runs after start so every test begins from the seed data the assertions count on,
		// such as the two seeded albums on home, whatever an earlier test added or removed.
		backend.reset();
		// a new process: the app's static flags start unset
		MyApplication.isAlbumChanged = false;
		MyApplication.isPhotoChanged = false;
		MyApplication.isBgOrAvatarChanged = false;
	}

	@Test
	public void homeListsAlbumsPullsBothWaysShowsUnreadDotAndOpensMessagesAndMenu() {
		// 21 albums, each one millisecond older than the one before, so 旅行0 is the newest and 旅行20
		// the oldest; with the two seeded albums that makes 23, more than one page of 20.
		for (int i = 0; i < 21; i++) {
			addAlbum("旅行" + i, 1700000000000L - i);
		}
		MainActivity main = home();
		AdapterView<?> grid = main.findViewById(R.id.myGalleryGV);
		assertEquals(21, grid.getAdapter().getCount()); // the create tile, then the first page of 20
		assertTrue(AppStart.describe(main).contains("宝宝的成长\n2 张照片\n班级\n小一班\n2 张照片\n旅行0"));
		// A view made for an album is handed back as convertView, first for the create tile and
		// then for an album again, so the adapter must reset the cover's drawable and background
		// on every reuse rather than keep what the last row set.
		View tile = grid.getAdapter().getView(1, null, grid); // an album's tile, used again for the create tile and back
		ImageView cover = tile.findViewById(R.id.pic_img);
		grid.getAdapter().getView(0, tile, grid);
		assertNull(cover.getDrawable());
		grid.getAdapter().getView(1, tile, grid);
		assertNull(cover.getBackground());

		View dot = main.findViewById(R.id.msgRedDotImg);
		// The seed holds unread messages, so the red dot has to appear once the unread check
		// answers.
		assertTrue(AppStart.waitUntil(() -> dot.getVisibility() == View.VISIBLE, 5000));
		main.findViewById(R.id.megBtn).performClick();
		Activity messages = AppStart.open(main);
		assertTrue(messages instanceof MessageListActivity);
		assertTrue(AppStart.describe(messages).contains("家长会通知"));
		assertTrue(AppStart.describe(messages).contains("张老师上传了新照片：运动会"));
		// Setting readed to any non-zero time marks every message read, so the check run again on
		// resume must hide the dot.
		for (Backend.Message m : backend.messages.values()) {
			m.readed = 1716337800000L;
		}
		resume(main);
		assertTrue(AppStart.waitUntil(() -> dot.getVisibility() == View.GONE, 5000));

		// The rename on the server only shows on home if the pull down really reloads from the
		// server.
		backend.albums.get("a2").name = "宝宝的一岁";
		PullToRefreshScrollView ptr = main.findViewById(R.id.pull_refresh_scrollview);
		pull(ptr, true);
		assertTrue(AppStart.waitUntil(() -> AppStart.describe(main).contains("宝宝的一岁"), 5000));
		// A refresh drops back to the first page: the create tile plus 20 albums, even if more
		// were loaded before.
		assertEquals(21, grid.getAdapter().getCount());
		pull(ptr, false);
		// Pulling up loads the remaining 3 of the 23 albums: 1 + 23 = 24 tiles.
		assertTrue(AppStart.waitUntil(() -> grid.getAdapter().getCount() == 24, 5000));
		assertTrue(AppStart.describe(main).contains("旅行20"));
		backend.messages.get("g1").readed = 0;
		// With the flag set, resume reloads the first page (count back to 21) and rechecks
		// messages (g1 unread again shows the dot), both in one wait.
		MyApplication.isAlbumChanged = true; // an album screen changed one
		resume(main);
		assertTrue(AppStart.waitUntil(() -> dot.getVisibility() == View.VISIBLE && grid.getAdapter().getCount() == 21, 5000));
		backend.albums.clear();
		pull(ptr, true);
		// With no albums on the server, the grid keeps only the create tile, so an empty answer
		// must not remove it.
		assertTrue(AppStart.waitUntil(() -> grid.getAdapter().getCount() == 1, 5000)); // the create tile alone
		// A pull up with nothing more to load must still leave the list able to refresh, which the
		// next pull down proves by finding the new album.
		pull(ptr, false); // nothing to load
		addAlbum("春游", 1700000000000L);
		pull(ptr, true);
		assertTrue(AppStart.waitUntil(() -> grid.getAdapter().getCount() == 2, 5000));

		// Each menu entry is checked by the class of the intent it starts; startedClass consumes
		// that intent so the next check sees only its own.
		main.findViewById(R.id.right_button).performClick();
		popupClick(R.id.myBtn);
		assertEquals(PersonalHomePageActivity.class.getName(), startedClass(main));
		main.findViewById(R.id.right_button).performClick();
		popupClick(R.id.friendBtn);
		assertEquals(MyFriendsActivity.class.getName(), startedClass(main));
		main.findViewById(R.id.right_button).performClick();
		popupClick(R.id.settingBtn);
		assertEquals(SettingActivity.class.getName(), startedClass(main));
	}

	@Test
	public void createAlbumWithTitleTextAndCoverShowsItOnHome() throws IOException {
		MainActivity main = home();
		AdapterView<?> grid = main.findViewById(R.id.myGalleryGV);
		click(grid, 0);
		// The request is taken before the screen opens so answer can later hand the create
		// screen's result back to home through it.
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		CreateGelleryActivity create = AppStart.open(main);
		pickPhoto(create, create.findViewById(R.id.albumImg), false);
		type(create, R.id.titleEt, "春游");
		type(create, R.id.desEt, "植物园的春天");
		create.findViewById(R.id.right_button).performClick();
		assertTrue(AppStart.waitUntil(create::isFinishing, 5000));
		assertEquals("创建成功", ShadowToast.getTextOfLatestToast());

		Backend.Album made = albumNamed("春游");
		assertEquals("植物园的春天", made.text);
		assertEquals("u1", made.user);
		// The width tells which picture was uploaded: the camera writes 80, the crop 64 and the
		// editor EDITED_WIDTH (40), so 40 proves the edited picture was sent.
		assertEquals(EDITED_WIDTH, backend.files.get(made.cover).width); // the editor's picture
		// Home reloads on the result from the create screen; 4 tiles are the create tile, the two
		// seeded albums and 春游.
		answer(main, request, create);
		assertTrue(AppStart.waitUntil(() -> AppStart.describe(main).contains("春游"), 5000));
		assertEquals(4, grid.getAdapter().getCount());
	}

	@Test
	public void createAlbumRefusesEachIncompleteFormAndSendsNothing() throws IOException {
		MainActivity main = home();
		click(main.findViewById(R.id.myGalleryGV), 0);
		CreateGelleryActivity create = AppStart.open(main);
		View createBtn = create.findViewById(R.id.right_button);
		createBtn.performClick();
		assertEquals("相册标题不能为空", ShadowToast.getTextOfLatestToast());
		type(create, R.id.titleEt, "春游");
		createBtn.performClick();
		assertEquals("相册描述不能为空", ShadowToast.getTextOfLatestToast());
		type(create, R.id.desEt, "植物园");
		createBtn.performClick();
		assertEquals("请为相册设置背景", ShadowToast.getTextOfLatestToast());
		// The editor answers with a media Uri that has no row, so no cover can be read and the
		// cover check must still refuse.
		pickPhoto(create, create.findViewById(R.id.albumImg), false, Uri.parse("content://media/external/file/99")); // no such row
		createBtn.performClick();
		assertEquals("请为相册设置背景", ShadowToast.getTextOfLatestToast());
		pickPhoto(create, create.findViewById(R.id.albumImg), false);
		type(create, R.id.titleEt, "一二三四五六七八九十一二三四五六七");
		createBtn.performClick();
		assertEquals("相册标题不能超过16个字!", ShadowToast.getTextOfLatestToast());
		type(create, R.id.titleEt, "一二三四五六七八九十一二三四五六");
		type(create, R.id.desEt, "一二三四五六七八九十一二三四五六七八九十一");
		createBtn.performClick();
		assertEquals("相册描述不能超过20个字!", ShadowToast.getTextOfLatestToast());
		// Settling first lets any request the clicks had started reach the log before the log is
		// checked.
		AppStart.settle();
		assertFalse(create.isFinishing());
		assertFalse(backend.log.contains("POST /album (u1)"));
	}

	@Test
	public void personalAlbumShowsHeaderAndPhotosRefreshesEditsAndDeletes() throws IOException {
		MainActivity main = home();
		AdapterView<?> albums = main.findViewById(R.id.myGalleryGV);
		// Position 0 is the create tile, so position 1 is the first album, 宝宝的成长.
		click(albums, 1);
		GalleryDetailActivity detail = AppStart.open(main);
		// The header is filled from the server after the screen opens, so the creator's name is
		// awaited before the other fields are read.
		assertTrue(AppStart.waitUntil(() -> "李明".equals(text(detail, R.id.createUserName)), 5000));
		assertEquals("宝宝的成长", text(detail, R.id.gNameTv));
		assertEquals("记录宝宝的每一天", text(detail, R.id.albumTitleTv));
		assertEquals("2 页照片", text(detail, R.id.picCountTv));
		assertEquals("1 个回复", text(detail, R.id.replyCountTv));
		assertEquals("1 个赞", text(detail, R.id.beFollowCountTv));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.moreImageBtn).getVisibility());
		AdapterView<?> grid = detail.findViewById(R.id.myGalleryGV);
		assertTrue(AppStart.waitUntil(() -> grid.getAdapter().getCount() == 2, 5000));
		assertTrue(AppStart.describe(detail).contains("生日快乐"));
		addPhoto("a2", "u1", "第一次游泳", 1716000000000L);
		pull(detail.findViewById(R.id.pull_refresh_scrollview), true);
		// The refresh must update both the grid and the page count in the header: two seeded
		// photos plus the one just added make 3.
		assertTrue(AppStart.waitUntil(() -> grid.getAdapter().getCount() == 3 && "3 页照片".equals(text(detail, R.id.picCountTv)), 5000));

		detail.findViewById(R.id.moreImageBtn).performClick();
		popupClick(R.id.editAlbumLin);
		EditGelleryActivity edit = AppStart.open(detail);
		assertEquals("宝宝的成长", text(edit, R.id.titleEt));
		pickPhoto(edit, edit.findViewById(R.id.albumImg), false);
		type(edit, R.id.titleEt, "宝宝一岁了");
		type(edit, R.id.desEt, "满周岁的纪念");
		edit.findViewById(R.id.right_button).performClick();
		assertTrue(AppStart.waitUntil(edit::isFinishing, 5000));
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		Backend.Album a2 = backend.albums.get("a2");
		assertEquals("宝宝一岁了", a2.name);
		assertEquals("满周岁的纪念", a2.text);
		// Editing must leave the album personal, not turn it private.
		assertFalse(a2.privy);
		assertEquals(EDITED_WIDTH, backend.files.get(a2.cover).width);
		// The detail screen and home each reload on resume, so both show the new name without
		// being reopened.
		resume(detail);
		assertTrue(AppStart.waitUntil(() -> "宝宝一岁了".equals(text(detail, R.id.gNameTv)), 5000));
		resume(main);
		assertTrue(AppStart.waitUntil(() -> AppStart.describe(main).contains("宝宝一岁了"), 5000)); // home took the change too

		detail.findViewById(R.id.moreImageBtn).performClick();
		popupClick(R.id.delAlbumLin);
		// Deleting asks first; only the confirm dialog's positive button sends the delete.
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppStart.waitUntil(detail::isFinishing, 5000));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertFalse(backend.albums.containsKey("a2"));
		resume(main);
		// After the delete home shows 2 tiles, the create tile and 小一班, and no album named with 宝宝
		// is left.
		assertTrue(AppStart.waitUntil(() -> albums.getAdapter().getCount() == 2, 5000)); // the create tile and 小一班
		assertFalse(AppStart.describe(main).contains("宝宝"));
	}

	@Test
	public void classAlbumShowsHeaderTeachersNoticeAndBothTabs() {
		addPhoto("a1", "u2", "新年联欢", 1716300000000L); // nobody of this family in it
		MainActivity main = home();
		// Position 2 is the class album 小一班, after the create tile and 宝宝的成长.
		click(main.findViewById(R.id.myGalleryGV), 2);
		GalleryClassDetailActivity detail = AppStart.open(main);
		// The child count, teacher list and notice title come from separate answers, so all three
		// are awaited together.
		assertTrue(AppStart.waitUntil(() -> "3 个宝宝".equals(text(detail, R.id.beFollowCountTv))
				&& "张老师,刘老师".equals(text(detail, R.id.teacherTv))
				&& "家长会通知".equals(text(detail, R.id.afficheTitleTv)), 5000));
		assertEquals("小一班", text(detail, R.id.gNameTv));
		assertEquals("小一班的班级相册", text(detail, R.id.albumTitleTv));
		assertEquals("3 页照片", text(detail, R.id.picCountTv));
		assertEquals("1 个回复", text(detail, R.id.replyCountTv));
		// The notice time is formatted with the JVM's default time zone and locale, so the screen
		// must format it the same way to match.
		assertEquals(new SimpleDateFormat("MM月dd日 HH:mm").format(new Date(1716271200000L)), text(detail, R.id.afficheTimeTv));

		AdapterView<?> grid = detail.findViewById(R.id.myGalleryGV);
		assertTrue(AppStart.waitUntil(() -> grid.getAdapter().getCount() == 3, 5000));
		// The trailing newline matches the photo's whole description line in describe's output.
		assertTrue(AppStart.describe(detail).contains("新年联欢\n"));
		detail.findViewById(R.id.myBtn).performClick();
		// The first tab keeps only photos tagged with this family's children; 新年联欢 tags nobody and
		// drops out.
		assertTrue(AppStart.waitUntil(() -> grid.getAdapter().getCount() == 2, 5000)); // the photos showing this family's children
		assertFalse(AppStart.describe(detail).contains("新年联欢\n"));
		assertTrue(AppStart.describe(detail).contains("运动会"));
		detail.findViewById(R.id.allBtn).performClick();
		// Checked without waiting, so switching back to all must show the 3 photos at once.
		assertEquals(3, grid.getAdapter().getCount());
		PullToRefreshScrollView ptr = detail.findViewById(R.id.pull_refresh_scrollview);
		pull(ptr, false); // no next page
		AppStart.settle(); // its answers come in before the photo is added
		addPhoto("a1", "u2", "秋游", 1716400000000L);
		MyApplication.isPhotoChanged = true; // a photo screen changed the album
		resume(detail);
		assertTrue(AppStart.waitUntil(() -> AppStart.describe(detail).contains("秋游\n"), 5000));
		assertEquals(4, grid.getAdapter().getCount());
		// With every photo of a1 gone, a refresh must empty the grid rather than keep the old
		// rows.
		backend.photos.values().removeIf(p -> "a1".equals(p.album));
		pull(ptr, true);
		assertTrue(AppStart.waitUntil(() -> grid.getAdapter().getCount() == 0, 5000));
		pull(ptr, false); // nothing to load in either tab
		addPhoto("a1", "u2", "植树节", 1716500000000L);
		pull(ptr, true);
		assertTrue(AppStart.waitUntil(() -> grid.getAdapter().getCount() == 1, 5000));

		detail.findViewById(R.id.affiche_rl).performClick();
		Activity notice = AppStart.open(detail);
		assertTrue(notice instanceof AnnouncementDetailActivity);
		assertTrue(AppStart.describe(notice).contains("本周五下午三点在小一班教室召开家长会"));
	}

	@Test
	public void uploadPhotoToClassAlbumTagsCheckedMembersAndShowsItFirst() throws IOException {
		MainActivity main = home();
		click(main.findViewById(R.id.myGalleryGV), 2);
		GalleryClassDetailActivity detail = AppStart.open(main);
		AdapterView<?> grid = detail.findViewById(R.id.myGalleryGV);
		assertTrue(AppStart.waitUntil(() -> grid.getAdapter().getCount() == 2, 5000));
		detail.findViewById(R.id.takePhotoBtn).performClick();
		IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
		UploadPhotoActivity upload = AppStart.open(detail);
		ListView members = upload.findViewById(R.id.babyLV);
		// The member list is filled from the server, so its rows are awaited before any check box
		// is read.
		assertTrue(AppStart.waitUntil(() -> members.getAdapter().getCount() == 5, 5000)); // header + all + 3
		assertEquals(View.VISIBLE, upload.findViewById(R.id.choiceBabyLin).getVisibility());
		assertTrue(AppStart.describe(upload).contains("全班同学\n李小宝\n李小贝\n王小花"));
		// Row 1 is 全班同学 after the list header; checking it checks every child row, rows 2 to 4.
		checkBox(members, 1).performClick(); // 全班同学: every row
		assertTrue(checkBox(members, 2).isChecked() && checkBox(members, 4).isChecked());
		checkBox(members, 4).performClick(); // 王小花 off again: no longer the whole class
		assertFalse(checkBox(members, 1).isChecked());

		upload.findViewById(R.id.choiceBaby).performClick();
		Activity children = AppStart.open(upload);
		assertTrue(children instanceof CheckBabyActivity);
		assertTrue(AppStart.describe(children).contains("全班同学\n李小宝\n李小贝\n王小花"));

		pickPhoto(upload, upload.findViewById(R.id.photoImg), true);
		type(upload, R.id.photoTextET, "手工课作品");
		// 王小花 is checked only for this attempt; the album is then removed so the server refuses
		// the upload with 相册不存在.
		checkBox(members, 4).performClick(); // 王小花 on for a try the server refuses
		Backend.Album a1 = backend.albums.remove("a1");
		upload.findViewById(R.id.right_button).performClick();
		assertTrue(AppStart.waitUntil(() -> "相册不存在".equals(ShadowToast.getTextOfLatestToast()), 5000));
		backend.albums.put("a1", a1);
		// Unchecking again leaves 李小宝 and 李小贝, which the server must receive as exactly u3 and u4
		// in that order.
		checkBox(members, 4).performClick(); // and off again before the next try
		upload.findViewById(R.id.right_button).performClick();
		assertTrue(AppStart.waitUntil(upload::isFinishing, 5000));
		assertEquals("照片上传成功", ShadowToast.getTextOfLatestToast());
		Backend.Photo sent = null;
		for (Backend.Photo p : backend.photos.values()) {
			if ("手工课作品".equals(p.text)) {
				sent = p;
			}
		}
		assertEquals("a1", sent.album);
		// A failed first attempt must not leave its faces behind: only the two still checked are
		// sent.
		assertEquals(Arrays.asList("u3", "u4"), sent.faces);
		assertEquals(EDITED_WIDTH, backend.files.get(sent.file).width);
		answer(detail, request, upload);
		// The upload's result reloads the class album, and the new photo is the first cell.
		assertTrue(AppStart.waitUntil(() -> grid.getAdapter().getCount() == 3, 5000));
		TextView first = grid.getAdapter().getView(0, null, grid).findViewById(R.id.picDesTv);
		assertEquals("手工课作品", first.getText().toString());
	}

	@Test
	public void uploadPhotoRefusesWithoutPhotoOrDescription() throws IOException {
		MainActivity main = home();
		click(main.findViewById(R.id.myGalleryGV), 1);
		GalleryDetailActivity detail = AppStart.open(main);
		detail.findViewById(R.id.takePhotoBtn).performClick();
		UploadPhotoActivity upload = AppStart.open(detail);
		type(upload, R.id.photoTextET, "游泳");
		upload.findViewById(R.id.right_button).performClick();
		// The photo is checked before the description, so with a description but no photo the
		// photo toast shows.
		assertEquals("请选照片！", ShadowToast.getTextOfLatestToast());
		pickPhoto(upload, upload.findViewById(R.id.photoImg), false);
		// The description is emptied after a photo is picked, so the second refusal is for the
		// description alone.
		type(upload, R.id.photoTextET, "");
		upload.findViewById(R.id.right_button).performClick();
		assertEquals("照片描述不能为空！", ShadowToast.getTextOfLatestToast());
		AppStart.settle();
		assertFalse(upload.isFinishing());
		assertFalse(backend.log.contains("POST /photo (u1)"));
	}

	@Test
	public void shareAlbumHandsItsLinkToEveryPlatform() {
		MainActivity main = home();
		click(main.findViewById(R.id.myGalleryGV), 1);
		GalleryDetailActivity detail = AppStart.open(main);
		int[] buttons = { R.id.btn_share_weixin, R.id.btn_share_pengyouquan, R.id.btn_share_qq, R.id.btn_share_qzone,
				R.id.btn_share_weibo, R.id.btn_share_sms, R.id.btn_share_email };
		String[] platforms = { Wechat.NAME, WechatMoments.NAME, QQ.NAME, QZone.NAME, SinaWeibo.NAME, ShortMessage.NAME, Email.NAME };
		// The buttons and platform names are paired by index; each click opens the share popup
		// again, since a share closes it.
		for (int i = 0; i < buttons.length; i++) {
			Platform platform = ShareSDK.getPlatform(platforms[i]);
			// The size before the click shows that each share adds exactly one entry to that
			// platform's record.
			int before = platform.shared.size();
			detail.findViewById(R.id.right_button).performClick();
			popupClick(buttons[i]);
			assertEquals(platforms[i], before + 1, platform.shared.size());
			Platform.ShareParams sp = platform.shared.get(before);
			// The link is taken from titleUrl, or from the text when titleUrl is null.
			String link = sp.titleUrl != null ? sp.titleUrl : sp.text; // SMS and e-mail carry it in the text
			assertTrue(platforms[i] + ": " + link, link.endsWith("/album/a2"));
			assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		}
	}

	@Test
	public void personalHomePageShowsUserChildrenAlbumsAndNewBackground() throws IOException {
		MainActivity main = home();
		// Cleared before the page opens, so the page draws this album with no cover.
		backend.albums.get("a2").cover = null; // 宝宝的成长 has no cover now
		main.findViewById(R.id.right_button).performClick();
		popupClick(R.id.myBtn);
		PersonalHomePageActivity page = AppStart.open(main);
		assertTrue(AppStart.waitUntil(() -> "2 页照片".equals(text(page, R.id.picCountTv)), 5000));
		assertEquals("李明", text(page, R.id.uNameTv));
		assertEquals("1 个回复", text(page, R.id.replyCountTv));
		assertEquals("1 个赞", text(page, R.id.likeCountTv));
		// The children are filled in after the user data, so the second child's avatar row becomes
		// visible once both are loaded.
		assertTrue(AppStart.waitUntil(() -> page.findViewById(R.id.rel_childAvatar2).getVisibility() == View.VISIBLE, 5000));
		assertEquals("李小宝", text(page, R.id.childNameTv1));
		assertEquals("李小贝", text(page, R.id.childNameTv2));
		// The background is proven loaded by the app's download request for file f2 in the server
		// log.
		assertTrue(AppStart.waitUntil(() -> hasStorage("f2"), 5000)); // the background
		AdapterView<?> albums = page.findViewById(R.id.myGalleryGV);
		assertTrue(AppStart.waitUntil(() -> albums.getAdapter().getCount() == 2, 5000));
		assertTrue(AppStart.describe(page).contains("宝宝的成长\n2 张照片\n班级\n小一班"));
		// 小一班's tile view is reused for 宝宝的成长, which now has no cover, so the adapter must clear
		// the drawable the last album set.
		View tile = albums.getAdapter().getView(1, null, albums); // 小一班's tile, used again for 宝宝的成长 without a cover
		ImageView cover = tile.findViewById(R.id.pic_img);
		albums.getAdapter().getView(0, tile, albums);
		assertNull(cover.getDrawable());
		click(albums, 0);
		Intent opened = shadowOf(page).getNextStartedActivity();
		assertEquals(GalleryDetailActivity.class.getName(), opened.getComponent().getClassName());
		// The album tile passes its AlbumData under the extra key album; its id must be a2.
		assertEquals("a2", ((AlbumData) opened.getSerializableExtra("album")).get_id());
		click(albums, 1);
		assertEquals(GalleryClassDetailActivity.class.getName(), startedClass(page));

		page.findViewById(R.id.changeProfileBtn).performClick();
		ChangeUserProfileActivity profile = AppStart.open(page);
		pickPhoto(profile, profile.findViewById(R.id.rl_update_bg), false);
		// Picking a background uploads it at once and stores its file id on u1; the wait lasts
		// until that id is no longer the seed's f2.
		assertTrue(AppStart.waitUntil(() -> !"f2".equals(backend.users.get("u1").background), 5000));
		String bg = backend.users.get("u1").background;
		assertEquals(EDITED_WIDTH, backend.files.get(bg).width);
		// The profile screen sets this flag after the change, and the page clears it on resume
		// once it has loaded the new background.
		assertTrue(AppStart.waitUntil(() -> MyApplication.isBgOrAvatarChanged, 5000));
		resume(page);
		assertTrue(AppStart.waitUntil(() -> hasStorage(bg), 5000)); // the page loads the new background
		assertFalse(MyApplication.isBgOrAvatarChanged);

		// With the stored user cleared, the personal page opens with its title alone.
		new SharedObjectUtils(main).clearSharePre(); // no stored user
		main.findViewById(R.id.right_button).performClick();
		popupClick(R.id.myBtn);
		assertEquals("个人主页", text(AppStart.open(main), R.id.header_name));
	}

	@Test
	public void babyProfileSavesNewNameAndAvatarAndRefusesAnEmptyName() throws IOException {
		MainActivity main = home();
		main.findViewById(R.id.right_button).performClick();
		popupClick(R.id.settingBtn);
		SettingActivity settings = AppStart.open(main);
		assertEquals("李明", text(settings, R.id.uNameTv));

		settings.findViewById(R.id.add_baby_rl).performClick();
		ChangeBabyProfileActivity add = AppStart.open(settings);
		// The same screen serves adding and changing; its header tells the two apart.
		assertEquals("添加", text(add, R.id.header_name));
		add.findViewById(R.id.right_button).performClick();
		assertEquals("昵称不能为空!", ShadowToast.getTextOfLatestToast());
		AppStart.settle();
		// An empty nickname is refused before any profile request is sent.
		assertFalse(backend.log.contains("POST /user/profile (u1)"));

		settings.findViewById(R.id.rl_userinfo).performClick();
		ChangeBabyProfileActivity change = AppStart.open(settings);
		assertEquals("修改", text(change, R.id.header_name));
		// In change mode the name field starts with the stored user's name.
		assertEquals("李明", text(change, R.id.name_et));
		pickPhoto(change, change.findViewById(R.id.avator_ib), false);
		type(change, R.id.name_et, "明明");
		change.findViewById(R.id.right_button).performClick();
		assertTrue(AppStart.waitUntil(change::isFinishing, 5000));
		assertEquals("资料修改成功", ShadowToast.getTextOfLatestToast());
		Backend.User u1 = backend.users.get("u1");
		assertEquals("明明", u1.name);
		// The new avatar is a new file id, and its width proves it is the edited picture.
		assertNotEquals("f1", u1.avatar);
		assertEquals(EDITED_WIDTH, backend.files.get(u1.avatar).width);
		SharedObjectUtils stored = new SharedObjectUtils(settings);
		// The saved profile is written to local storage as well, and the settings screen reads it
		// back on resume.
		assertTrue(AppStart.waitUntil(() -> stored.getDeviceData() != null && "明明".equals(stored.getDeviceData().getName()), 5000));
		resume(settings);
		assertEquals("明明", text(settings, R.id.uNameTv));
		assertTrue(AppStart.waitUntil(() -> hasStorage(u1.avatar), 5000));
	}

	// ------------------------------------------------------------------ helpers

	static final int EDITED_WIDTH = 40;

	/** Logs in as the seed parent from the app's start, then starts the app again: home. */
	private MainActivity home() {
		// Every test starts logged in as the seeded parent; launch starts the app again, so the
		// stored login opens home directly.
		AppStart.logIn("13800000000", "abc123");
		MainActivity main = (MainActivity) AppStart.launch();
		// 小一班 is a seeded album, so its name on home shows the album list has loaded.
		assertTrue(AppStart.waitUntil(() -> AppStart.describe(main).contains("小一班"), 10000));
		return main;
	}

	private void addAlbum(String name, long created) {
		Backend.Album a = new Backend.Album();
		// The id is made from the creation time, so albums added in one test need distinct times
		// to avoid overwriting each other in the map.
		a._id = "x" + created;
		a.name = name;
		a.text = name;
		// Every added album uses the existing file f8 as its cover, so its tile has a picture to
		// download.
		a.cover = "f8";
		a.user = "u1";
		a.created = created;
		backend.albums.put(a._id, a);
	}

	private void addPhoto(String album, String user, String text, long created) {
		Backend.Photo p = new Backend.Photo();
		p._id = "y" + created;
		p.album = album;
		p.user = user;
		p.file = "f12";
		p.text = text;
		// Both times are set the same, so the photo sorts and shows by this one value.
		p.created = p.date = created;
		backend.photos.put(p._id, p);
	}

	/**
	 * Returns the first album with that name in the map's order; a missing one fails the test with
	 * its name instead of a null pointer.
	 */
	private Backend.Album albumNamed(String name) {
		for (Backend.Album a : backend.albums.values()) {
			if (name.equals(a.name)) {
				return a;
			}
		}
		throw new AssertionError("no album " + name);
	}

	private boolean hasStorage(String fileId) {
		// The log is iterated under its own lock, so a request logged meanwhile cannot break the
		// loop.
		synchronized (backend.log) {
			for (String line : backend.log) {
				// The id must be followed by a slash or a space, so asking for f2 does not also
				// match a download of f21.
				if (line.startsWith("GET /storage/" + fileId + "/") || line.startsWith("GET /storage/" + fileId + " ")) {
					return true;
				}
			}
		}
		return false;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static void click(AdapterView<?> grid, int position) {
		// A freshly made row view stands in for the clicked child, and the position doubles as the
		// row id.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	/** The check box of a list row as it is drawn now (the list's row views are made afresh). */
	private static CheckBox checkBox(ListView list, int position) {
		// A newly drawn row reflects the adapter's current checked state, which a row view kept
		// from earlier may not.
		return list.getAdapter().getView(position, null, list).findViewById(R.id.followCheckbox);
	}

	private static void popupClick(int id) {
		// The popup shown last is the one the preceding click opened; it must be showing before
		// its button is clicked.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(id).performClick();
	}

	private static String startedClass(Activity from) {
		// Consumes the next started intent, so successive calls each read a new one.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	/** The screen comes to the front again. */
	private static void resume(Activity screen) {
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnResume(screen);
	}

	/** Hands the result the finished screen set to the screen that started it for a result. */
	private static void answer(Activity caller, IntentForResult request, Activity finished) {
		// The result code and intent are the ones the finished screen set before it finished.
		shadowOf(caller).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** A finger drags the view down (at its top) or up (at its bottom), a second per step so no fling starts. */
	private static void pull(PullToRefreshScrollView ptr, boolean down) {
		// Idling a second first lets a refresh or load started by an earlier pull finish, so this
		// pull is not taken as a continuation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ScrollView sv = ptr.getRefreshableView();
		// A pull down only counts at the top of the scroll view and a pull up only at its bottom,
		// so the view is scrolled there first.
		sv.scrollTo(0, down ? 0 : sv.getChildAt(0).getHeight());
		// Down drags from y 20 to 300 (280 pixels); up drags from 300 to 20. The last move is
		// repeated for the up event, so the finger lifts where it stopped.
		float[] ys = down ? new float[] { 20, 60, 300, 300 } : new float[] { 300, 260, 20, 20 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// All four events share one down time, so the view treats them as one gesture.
		long downTime = SystemClock.uptimeMillis();
		for (int i = 0; i < ys.length; i++) {
			if (i > 0) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
			MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), actions[i], 100, ys[i], 0);
			ptr.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/**
	 * Picks a picture through the photo popup that opener shows, from the camera or the album: the test plays
	 * the device's camera app (writes its photo through the Uri the framework made of EXTRA_OUTPUT), its crop
	 * app (writes the cropped picture where asked) and its photo editor (saves the edited picture, has it
	 * scanned into the media store and answers with its Uri).
	 */
	static void pickPhoto(Activity screen, View opener, boolean camera) throws IOException {
		pickPhoto(screen, opener, camera, null);
	}

	/** The same, the editor answering edited in place of its saved picture when edited is not null. */
	private static void pickPhoto(Activity screen, View opener, boolean camera, Uri edited) throws IOException {
		// Drains earlier requests so the next request taken below is the one this popup starts.
		while (shadowOf(screen).getNextStartedActivityForResult() != null) {
			// earlier requests of other screens
		}
		opener.performClick();
		popupClick(camera ? R.id.take_photo_from_camera : R.id.take_photo_from_album);
		if (camera) {
			IntentForResult shot = shadowOf(screen).getNextStartedActivityForResult();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
			// The camera writes an 80 by 60 picture through the Uri given as EXTRA_OUTPUT.
			try (OutputStream photo = screen.getContentResolver().openOutputStream(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
				ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", photo);
			}
			// The camera answers with no data, so the app must read the photo from the output Uri
			// it chose.
			shadowOf(screen).receiveResult(shot.intent, Activity.RESULT_OK, null);
		}
		IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
		if (camera) { // the crop app opens the camera's photo
			// In the camera path the crop must open the camera's own file: its width of 80 proves
			// it.
			assertEquals(80, BitmapFactory.decodeFile(crop.intent.getData().getPath()).getWidth());
		} else {
			assertEquals(Intent.ACTION_GET_CONTENT, crop.intent.getAction());
		}
		Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The crop writes a 64 by 64 picture to the output Uri the app asked for.
		writeImage(new File(out.getPath()), 64, 64);
		shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, null);

		// The editor is started only after the app has handled the crop's result, which can take
		// time, so its request is awaited.
		assertTrue(AppStart.waitUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null, 10000));
		IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_EDIT, edit.intent.getAction());
		// The editor must be given a non-empty file, the cropped picture.
		assertTrue(new File(edit.intent.getData().getPath()).length() > 0);
		// The uptime in the name keeps pictures saved in one test apart.
		File saved = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "edited-" + SystemClock.uptimeMillis() + ".png");
		writeImage(saved, EDITED_WIDTH, 30);
		shadowOf(screen).receiveResult(edit.intent, Activity.RESULT_OK,
				new Intent().setData(edited != null ? edited : MediaStore.scanFile(screen.getContentResolver(), saved)));
		Dialog parsing = ShadowDialog.getLatestDialog(); // the app's "正在获取图片" while it reads the picture
		// pickPhoto returns only when the app has finished reading the picture, so callers can act
		// on the result at once.
		assertTrue(AppStart.waitUntil(() -> !parsing.isShowing(), 10000));
	}

	private static void writeImage(File f, int width, int height) throws IOException {
		// The crop's and editor's target folders may not exist yet.
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", f);
	}
}
