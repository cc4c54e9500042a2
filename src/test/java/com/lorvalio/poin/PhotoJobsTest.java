/*
 * Runs the photo, comment, message and notice screens end to end under Robolectric, logged in as
 * the seeded parent or teacher. Each test opens screens by tapping rows found by their text (row,
 * tapRow, openRow), drives them with clicks and drawn swipes, and waits until views or the
 * Backend's maps and request log match. row tags each row it finds with its position, which tapRow
 * and redraw read back, so a row must be found before it is tapped or redrawn. resume here goes
 * through the activity's controller, so screens pause and resume as they do when a screen above
 * them finishes.
 */
package com.lorvalio.poin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.lorvalio.poin.adapter.ChoiceBabyListAdapter;
import com.lorvalio.poin.adapter.CompileUserListAdapter;
import com.lorvalio.poin.backend.Backend;
import com.lorvalio.poin.host.AppStart;
import com.lorvalio.poin.model.GalleryData;
import com.lorvalio.poin.model.MessageInfo;
import com.lorvalio.poin.model.ZYFile;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {

	/**
	 * The two seeded logins: a parent (u1) and a teacher who owns the class photos.
	 */
	private static final String PARENT = "13800000000", TEACHER = "13900000000";
	private static final long WAIT = 15000; // ms; Robolectric is slow when the machine is busy

	/**
	 * Started and reset before each test, so every test begins from the seed data.
	 */
	private Backend backend;

	@Before
	public void setUp() {
		backend = Backend.start();
		backend.reset();
	}

	@Test
	public void albumTapOpensThePhotoPageMarksItReadAndVerticalSwipesTurnPages() {
		// The taken date is set before the uploaded time, so the page for p3 later shows which of
		// the two the screen uses.
		backend.photos.get("p3").date = 1715673900000L; // taken the day before it was uploaded
		MainActivity main = logIn(PARENT);
		Activity album = openAlbum(main, "小一班", "运动会");
		// The unread dot shows on 运动会 because the user has not opened p4 yet.
		assertEquals(View.VISIBLE, row(album, R.id.myGalleryGV, R.id.picDesTv, "运动会").findViewById(R.id.dotImg).getVisibility());

		PhotoDetailActivity pager = openRow(album, R.id.myGalleryGV, R.id.picDesTv, "运动会");
		View page = page(pager, "运动会");
		assertEquals("小一班", text(pager, R.id.header_name));
		// p4's page shows its time in the JVM's default time zone, formatted as the screen formats
		// it.
		assertEquals(new SimpleDateFormat("MM月dd日 HH:mm").format(new Date(1716168600000L)), text(page, R.id.createTimeTv));
		assertEquals("张老师", text(page, R.id.uNameTv));
		assertEquals("0", text(page, R.id.replyCountTv));
		assertEquals(View.VISIBLE, page.findViewById(R.id.isNoneLikeOrReplyLayout).getVisibility());
		ImageView image = (ImageView) page.findViewById(R.id.picImg);
		assertTrue(AppStart.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() == 240, WAIT)); // f12 is 320x240
		assertTrue(AppStart.waitUntil(() -> count(page, R.id.babyAvatarGV) == 1, WAIT));
		assertNotNull(row(page, R.id.babyAvatarGV, R.id.uName, "李小贝"));
		assertEquals(View.VISIBLE, page.findViewById(R.id.faceMemberTv).getVisibility());
		// Viewing the page records u1 among the photo's readers on the server.
		assertTrue(AppStart.waitUntil(() -> backend.photos.get("p4").reads.contains("u1"), WAIT));

		// a vertical swipe up (once the page is scrolled to its end) shows the next photo, down the previous
		ViewPager vp = (ViewPager) pager.findViewById(R.id.pager);
		// The swipe goes from 80% to 20% of the height, an upward drag, and must turn to page 1.
		assertTrue(turn(vp, 0.8f, 0.2f, 1));
		View next = page(pager, "今天的手工课");
		// p3 shows the date set above, so the screen shows when a photo was taken, not when it was
		// uploaded.
		assertEquals(new SimpleDateFormat("MM月dd日 HH:mm").format(new Date(1715673900000L)), text(next, R.id.createTimeTv));
		assertEquals("2", text(next, R.id.replyCountTv));
		assertTrue(AppStart.waitUntil(() -> count(next, R.id.babyAvatarGV) == 2, WAIT));
		assertNotNull(row(next, R.id.babyAvatarGV, R.id.uName, "王小花"));
		// A downward drag returns to page 0.
		assertTrue(turn(vp, 0.2f, 0.8f, 0));

		Activity again = openAlbum(main, "小一班", "运动会");
		// Reopened after the photo was viewed, the album shows no dot on it.
		assertEquals(View.GONE, row(again, R.id.myGalleryGV, R.id.picDesTv, "运动会").findViewById(R.id.dotImg).getVisibility());
	}

	@Test
	public void likeAndUnlikeMoveTheCounterTheIconsAndTheStandIn() {
		PhotoDetailActivity pager = openPhoto(logIn(PARENT), "小一班", "运动会");
		View p4 = page(pager, "运动会");
		p4.findViewById(R.id.likeLin).performClick();
		// The counter sums likes and comments: p4 has neither, so one like makes it 1.
		assertTrue(AppStart.waitUntil(() -> "1".equals(text(p4, R.id.replyCountTv)), WAIT));
		assertEquals(Arrays.asList("u1"), backend.photos.get("p4").likes);
		assertEquals("点赞成功", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, p4.findViewById(R.id.hasLikeOrReplyLayout).getVisibility());
		assertEquals(View.VISIBLE, p4.findViewById(R.id.likeLightLin).getVisibility());
		p4.findViewById(R.id.likeLightLin).performClick();
		assertTrue(AppStart.waitUntil(() -> "0".equals(text(p4, R.id.replyCountTv)), WAIT));
		assertTrue(backend.photos.get("p4").likes.isEmpty());
		assertEquals("已取消赞", ShadowToast.getTextOfLatestToast());
		// With the only like gone, the page shows its empty state again.
		assertEquals(View.VISIBLE, p4.findViewById(R.id.isNoneLikeOrReplyLayout).getVisibility());

		// p3: liked by this user, with a comment
		View p3 = page(pager, "今天的手工课");
		assertEquals(View.VISIBLE, p3.findViewById(R.id.likeLightLin).getVisibility());
		p3.findViewById(R.id.likeLightLin).performClick();
		// p3 starts with this user's like and one comment, 2; taking the like off leaves 1, and
		// liking again brings it back to 2.
		assertTrue(AppStart.waitUntil(() -> "1".equals(text(p3, R.id.replyCountTv)), WAIT));
		assertFalse(backend.photos.get("p3").likes.contains("u1"));
		assertEquals(View.VISIBLE, p3.findViewById(R.id.likeGrayLin).getVisibility());
		p3.findViewById(R.id.likeGrayLin).performClick();
		assertTrue(AppStart.waitUntil(() -> "2".equals(text(p3, R.id.replyCountTv)), WAIT));
		assertTrue(backend.photos.get("p3").likes.contains("u1"));
		assertEquals(View.VISIBLE, p3.findViewById(R.id.likeLightLin).getVisibility());

		// recreated by the system, the screen's pages still show their photos and take a like
		ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(pager), "controller");
		PhotoDetailActivity again = (PhotoDetailActivity) controller.recreate().get();
		page(again, "运动会").findViewById(R.id.likeLin).performClick();
		assertTrue(AppStart.waitUntil(() -> backend.photos.get("p4").likes.contains("u1"), WAIT));
	}

	@Test
	public void commentsLoadOwnRightOthersLeftPostAndPullUpLoadsTheNextPage() {
		// 20 comments older than the user's own c2 fill the first page, so c2 only arrives with
		// the second page.
		for (int i = 0; i < 20; i++) { // older than the user's own c2, so c2 comes on the second page
			Backend.Comment c = new Backend.Comment();
			c._id = "x" + i;
			c.photo = "p3";
			c.user = i == 0 ? "u5" : "u2";
			c.content = "老师的话" + i;
			c.created = 1715000000000L + i;
			backend.comments.put(c._id, c);
		}
		backend.users.get("u5").avatar = null; // 王小花, who wrote x0, has no avatar
		PhotoDetailActivity pager = openPhoto(logIn(PARENT), "小一班", "今天的手工课");
		page(pager, "今天的手工课").findViewById(R.id.replyLightLin).performClick();
		IMCommentActivity comments = AppStart.open(pager);
		ListView list = (ListView) comments.findViewById(android.R.id.list);
		// 20 comments plus the list's pull header.
		assertTrue(AppStart.waitUntil(() -> list.getAdapter().getCount() == 21, WAIT)); // 20 + the pull header
		View others = row(comments, android.R.id.list, R.id.tv_left_chatcontent, "老师的话0");
		assertEquals(View.VISIBLE, others.findViewById(R.id.chat_left_layout).getVisibility());
		assertEquals(View.GONE, others.findViewById(R.id.chat_right_layout).getVisibility());
		View teacher = row(comments, android.R.id.list, R.id.tv_left_chatcontent, "老师的话1");
		// The row that shows a teacher's avatar is reused for x0, written by 王小花, who has no
		// avatar, so its image must change and not keep the teacher's.
		Drawable teachers = redraw(comments, android.R.id.list, teacher, R.id.iv_left_userhead, R.id.tv_left_chatcontent, "老师的话0");
		assertNotSame(teachers, ((ImageView) teacher.findViewById(R.id.iv_left_userhead)).getDrawable());

		// Selecting the last row scrolls to the bottom, where an upward drag loads the next page.
		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		swipe(comments.findViewById(R.id.commentsLV), 0.9f, 0.1f);
		// The second page brings c2, so the list grows to 22 after a second request to the server.
		assertTrue(AppStart.waitUntil(() -> list.getAdapter().getCount() == 22, WAIT));
		assertEquals(2, seen("GET /comment/photo/p3 (u1)"));
		View own = row(comments, android.R.id.list, R.id.tv_right_chatcontent, "谢谢老师");
		assertEquals(View.VISIBLE, own.findViewById(R.id.chat_right_layout).getVisibility());
		assertEquals(View.GONE, own.findViewById(R.id.chat_left_layout).getVisibility());

		EditText input = (EditText) comments.findViewById(R.id.et_sendmessage);
		// Blank text is refused before a comment is sent, as the empty log entry then proves.
		input.setText("  ");
		comments.findViewById(R.id.btn_send).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		AppStart.settle();
		assertFalse(backend.log.contains("POST /comment (u1)"));

		input.setText("手工真漂亮");
		comments.findViewById(R.id.btn_send).performClick();
		// Sending adds the comment to the list as the user's own row and empties the input.
		assertTrue(AppStart.waitUntil(() -> list.getAdapter().getCount() == 23, WAIT));
		assertNotNull(row(comments, android.R.id.list, R.id.tv_right_chatcontent, "手工真漂亮"));
		assertTrue(backend.comments.values().stream().anyMatch(c -> "手工真漂亮".equals(c.content) && "u1".equals(c.user)));
		assertEquals("", input.getText().toString());
	}

	@Test
	public void pullingUpAnEmptyListLeavesItFreeToPullDownAgain() {
		// The user's messages are removed so the list has nothing to show.
		backend.messages.values().removeIf(m -> "u1".equals(m.user));
		MainActivity main = logIn(PARENT);
		main.findViewById(R.id.megBtn).performClick();
		MessageListActivity messages = AppStart.open(main);
		// With nothing loaded, a pull up must not leave the list stuck, so the following pull down
		// has to reach the server once more.
		swipe(messages.findViewById(R.id.lv_mymessage), 0.9f, 0.1f); // nothing to load
		int loads = seen("GET /message (u1)");
		swipe(messages.findViewById(R.id.lv_mymessage), 0.1f, 0.9f);
		assertTrue(AppStart.waitUntil(() -> seen("GET /message (u1)") == loads + 1, WAIT));

		PhotoDetailActivity pager = openPhoto(main, "小一班", "运动会");
		page(pager, "运动会").findViewById(R.id.replyLin).performClick();
		IMCommentActivity comments = AppStart.open(pager);
		// The same holds for the comment list of a photo that has no comments.
		swipe(comments.findViewById(R.id.commentsLV), 0.9f, 0.1f);
		int reads = seen("GET /comment/photo/p4 (u1)");
		swipe(comments.findViewById(R.id.commentsLV), 0.1f, 0.9f);
		assertTrue(AppStart.waitUntil(() -> seen("GET /comment/photo/p4 (u1)") == reads + 1, WAIT));
	}

	@Test
	public void ownerEditsDescriptionPictureAndTaggedMembersThenDeletesThePhoto() throws IOException {
		Activity album = openAlbum(logIn(TEACHER), "小一班", "运动会");
		PhotoDetailActivity pager = openRow(album, R.id.myGalleryGV, R.id.picDesTv, "运动会");
		View p4 = page(pager, "运动会");
		// Only the owner gets the more button, and it shows once the page knows who owns the
		// photo.
		assertTrue(AppStart.waitUntil(() -> p4.findViewById(R.id.moreImageBtn).getVisibility() == View.VISIBLE, WAIT));

		p4.findViewById(R.id.moreImageBtn).performClick();
		popup().findViewById(R.id.editPhoto).performClick();
		IntentForResult editing = shadowOf(pager).getNextStartedActivityForResult();
		// The request code is the one the pager's result handling is matched against.
		assertEquals(125, editing.requestCode);
		EditPhotoActivity edit = AppStart.open(pager);
		ListView members = (ListView) edit.findViewById(R.id.babyLV);
		ChoiceBabyListAdapter choice = (ChoiceBabyListAdapter) ((HeaderViewListAdapter) members.getAdapter()).getWrappedAdapter();
		// The member rows are checked from the faces on the photo; the adapter's state for row 2
		// is awaited before the rows are read.
		assertTrue(AppStart.waitUntil(() -> Boolean.TRUE.equals(choice.states.get(2)), WAIT)); // the faces on the photo
		assertTrue(((CheckBox) row(edit, R.id.babyLV, R.id.uName, "李小贝").findViewById(R.id.followCheckbox)).isChecked());
		// The description field is found through the list, so it sits in the list's header.
		assertEquals("运动会", ((EditText) members.findViewById(R.id.photoTextET)).getText().toString());
		((EditText) members.findViewById(R.id.photoTextET)).setText("运动会 接力赛");
		AlbumJobsTest.pickPhoto(edit, members.findViewById(R.id.photoImg), false);
		// a confirm that fails leaves nothing behind for the next one
		View li = row(edit, R.id.babyLV, R.id.uName, "李小宝").findViewById(R.id.followCheckbox);
		li.performClick();
		Backend.Photo gone = backend.photos.remove("p4");
		edit.findViewById(R.id.right_button).performClick();
		assertTrue(AppStart.waitUntil(() -> "照片不存在".equals(ShadowToast.getTextOfLatestToast()), WAIT));
		backend.photos.put("p4", gone);
		// 李小宝 is checked again and 王小花 added, so the faces sent are exactly u4 and u5.
		li.performClick();
		row(edit, R.id.babyLV, R.id.uName, "王小花").findViewById(R.id.followCheckbox).performClick();
		edit.findViewById(R.id.right_button).performClick();
		assertTrue(AppStart.waitUntil(edit::isFinishing, WAIT));
		assertEquals("编辑成功", ShadowToast.getTextOfLatestToast());
		assertEquals("运动会 接力赛", backend.photos.get("p4").text);
		assertEquals(Arrays.asList("u4", "u5"), backend.photos.get("p4").faces);
		// The width shows the edited picture became the photo's file.
		assertEquals(AlbumJobsTest.EDITED_WIDTH, backend.files.get(backend.photos.get("p4").file).width);

		// back on the pager its page is fetched again
		shadowOf(pager).receiveResult(editing.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		resume(pager);
		View edited = page(pager, "运动会 接力赛");

		edited.findViewById(R.id.moreImageBtn).performClick();
		popup().findViewById(R.id.delPhoto).performClick();
		// The delete asks for confirmation first, and the pager finishes after the server removes
		// the photo.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppStart.waitUntil(pager::isFinishing, WAIT));
		assertFalse(backend.photos.containsKey("p4"));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		resume(album);
		// Resumed, the album reloads and keeps only the other photo.
		assertTrue(AppStart.waitUntil(() -> count(album, R.id.myGalleryGV) == 1, WAIT));
		assertNotNull(row(album, R.id.myGalleryGV, R.id.picDesTv, "今天的手工课"));
	}

	@Test
	public void shareSendsTheCurrentPageThroughShareSdk() {
		MainActivity main = logIn(PARENT);
		PhotoDetailActivity pager = openPhoto(main, "小一班", "运动会");
		page(pager, "运动会");
		// The share must use the page shown now, p3, not the one the pager opened on.
		assertTrue(turn((ViewPager) pager.findViewById(R.id.pager), 0.8f, 0.2f, 1));
		Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
		int before = wechat.shared.size();
		pager.findViewById(R.id.right_button).performClick();
		PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(sheet.isShowing());
		sheet.getContentView().findViewById(R.id.btn_share_weixin).performClick();
		assertEquals(before + 1, wechat.shared.size());
		Platform.ShareParams sent = wechat.shared.get(before);
		// The link must point to p3, the page shown when the share was sent.
		assertTrue(sent.url, sent.url.endsWith("/photo/p3"));
		assertEquals("我分享了一张照片给你 快来看看吧", sent.text);
		assertFalse(sheet.isShowing());

		// started with its photo alone, the screen shows and shares that photo
		Activity album = openAlbum(main, "小一班", "运动会");
		tapRow(album, R.id.myGalleryGV, R.id.picDesTv, "运动会");
		Intent one = shadowOf(album).getNextStartedActivity();
		// Without the list and index extras the screen falls back to the single photo the intent
		// names.
		one.removeExtra("photos");
		one.removeExtra("index");
		album.startActivity(one);
		PhotoDetailActivity single = AppStart.open(album);
		page(single, "运动会");
		single.findViewById(R.id.right_button).performClick();
		popup().findViewById(R.id.btn_share_weixin).performClick();
		assertTrue(wechat.shared.get(before + 1).url.endsWith("/photo/p4"));
	}

	@Test
	public void messagesReloadMarkReadAndOpenWhatTheyRelateTo() {
		MainActivity main = logIn(PARENT);
		// The seed has unread messages, so the dot shows on home.
		assertTrue(AppStart.waitUntil(() -> main.findViewById(R.id.msgRedDotImg).getVisibility() == View.VISIBLE, WAIT));
		main.findViewById(R.id.megBtn).performClick();
		MessageListActivity messages = AppStart.open(main);
		assertEquals("我的消息", text(messages, R.id.header_name));
		assertNotNull(row(messages, android.R.id.list, R.id.title_tv, "家长会通知"));

		Backend.Message news = new Backend.Message();
		news._id = "g9";
		news.user = "u1";
		news.type = "affiche";
		news.title = "春游通知";
		news.created = 1716400000000L;
		news.relate.affiche = "n2";
		backend.messages.put(news._id, news);
		swipe(messages.findViewById(R.id.lv_mymessage), 0.1f, 0.9f);
		// 4 messages, including the new one, plus the pull header.
		assertTrue(AppStart.waitUntil(() -> count(messages, android.R.id.list) == 5, WAIT)); // 4 + the pull header
		assertNotNull(row(messages, android.R.id.list, R.id.title_tv, "春游通知"));
		View shown = row(messages, android.R.id.list, R.id.title_tv, "家长会通知"); // its sender's icon
		// The row showing 家长会通知's sender icon is reused for 春游通知, so its image must change.
		Drawable senders = redraw(messages, android.R.id.list, shown, R.id.header_iv, R.id.title_tv, "春游通知");
		assertNotSame(senders, ((ImageView) shown.findViewById(R.id.header_iv)).getDrawable());

		// unread: the tap marks it read and opens nothing
		MessageInfo g2 = (MessageInfo) tapRow(messages, android.R.id.list, R.id.title_tv, "家长会通知");
		assertTrue(AppStart.waitUntil(() -> g2.getReaded() != 0, WAIT));
		assertTrue(backend.messages.get("g2").readed != 0);
		assertEquals(View.GONE, row(messages, android.R.id.list, R.id.title_tv, "家长会通知").findViewById(R.id.unread_iv).getVisibility());
		assertNull(shadowOf(messages).peekNextStartedActivity());
		// read: a notice opens its detail
		AnnouncementDetailActivity notice = openRow(messages, android.R.id.list, R.id.title_tv, "家长会通知");
		assertTrue(AppStart.waitUntil(() -> text(notice, R.id.content_tv).startsWith("本周五下午三点"), WAIT));

		// A photo message also needs a first tap to be read; the second opens the class album.
		MessageInfo g1 = (MessageInfo) tapRow(messages, android.R.id.list, R.id.title_tv, "张老师上传了新照片：运动会");
		assertTrue(AppStart.waitUntil(() -> g1.getReaded() != 0, WAIT));
		assertTrue(backend.messages.get("g1").readed != 0);
		Activity album = openRow(messages, android.R.id.list, R.id.title_tv, "张老师上传了新照片：运动会");
		assertTrue(album instanceof GalleryClassDetailActivity);
		assertTrue(AppStart.waitUntil(() -> count(album, R.id.myGalleryGV) == 2, WAIT));
		assertNotNull(row(album, R.id.myGalleryGV, R.id.picDesTv, "运动会"));

		// A comment message opens the photo pager on the commented photo.
		PhotoDetailActivity photo = openRow(messages, android.R.id.list, R.id.title_tv, "张老师 评论了你的照片：真可爱！");
		page(photo, "第一次去公园");

		// a reload the server refuses keeps the rows it had
		backend.sessions.clear();
		swipe(messages.findViewById(R.id.lv_mymessage), 0.1f, 0.9f);
		assertTrue(AppStart.waitUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()), WAIT));
		// The failed reload keeps all 5 rows, and tapping one still works.
		assertEquals(5, count(messages, android.R.id.list));
		assertTrue(openRow(messages, android.R.id.list, R.id.title_tv, "家长会通知") instanceof AnnouncementDetailActivity);
	}

	@Test
	public void noticeDetailShowsTheNoticeAndStepsThroughTheClassList() {
		Activity album = openAlbum(logIn(PARENT), "小一班", "运动会");
		assertTrue(AppStart.waitUntil(() -> "家长会通知".equals(text(album, R.id.afficheTitleTv)), WAIT));
		album.findViewById(R.id.affiche_rl).performClick();
		AnnouncementDetailActivity notice = AppStart.open(album);
		assertEquals("公告", text(notice, R.id.header_name));
		assertEquals("家长会通知", text(notice, R.id.title_tv));
		assertTrue(text(notice, R.id.content_tv).startsWith("本周五下午三点"));
		assertEquals(new SimpleDateFormat("MM月dd日 HH:mm").format(new Date(1716271200000L)), text(notice, R.id.time_tv));
		// The notice is fetched by its id when the screen opens.
		assertTrue(backend.log.contains("GET /affiche/n1 (u1)"));

		// The first notice has no previous one, so 没有了~ shows and the notice stays.
		notice.findViewById(R.id.lastBtn).performClick();
		assertEquals("没有了~", ShadowToast.getTextOfLatestToast());
		notice.findViewById(R.id.nextBtn).performClick();
		assertTrue(AppStart.waitUntil(() -> "春游通知".equals(text(notice, R.id.title_tv)), WAIT));
		assertTrue(backend.log.contains("GET /affiche/n2 (u1)"));
		// Clearing the toasts makes sure the next 没有了~ comes from the last notice, not from the
		// earlier one.
		ShadowToast.reset();
		notice.findViewById(R.id.nextBtn).performClick();
		assertEquals("没有了~", ShadowToast.getTextOfLatestToast());
		notice.findViewById(R.id.lastBtn).performClick();
		assertTrue(AppStart.waitUntil(() -> "家长会通知".equals(text(notice, R.id.title_tv)), WAIT));
	}

	@Test
	public void remainingScreensOpen() {
		MainActivity main = logIn(PARENT);
		main.findViewById(R.id.right_button).performClick();
		popup().findViewById(R.id.friendBtn).performClick();
		MyFriendsActivity friends = AppStart.open(main);
		assertTrue(AppStart.describe(friends).contains("rocket"));
		friends.findViewById(R.id.right_button).performClick();
		AddFriendsActivity add = AppStart.open(friends);
		add.findViewById(R.id.rl_search_btn).performClick();
		assertTrue(AppStart.describe(AppStart.open(add)).contains("penguin"));

		((AdapterView<?>) main.findViewById(R.id.myGalleryGV)).performItemClick(null, 0, 0);
		Activity create = AppStart.open(main);
		create.findViewById(R.id.rlCompileUser).performClick();
		CompileUserActivity coEditors = AppStart.open(create);
		assertTrue(AppStart.describe(coEditors).contains("添加共同编辑用户"));
		assertTrue(AppStart.describe(coEditors).contains("tiger"));
		CompileUserListAdapter coRows = (CompileUserListAdapter) ((HeaderViewListAdapter) ((ListView) coEditors.findViewById(R.id.myFriendLV)).getAdapter()).getWrappedAdapter();
		// The rows are replaced by two test entries: one with a drawable from the app's resources
		// and one with no picture.
		coRows.refresh(new ArrayList<>(Arrays.asList(new GalleryData(new ZYFile("drawable://" + R.drawable.ic_launcher), "rocket"), new GalleryData(null, "nobody"))));
		View coRow = coRows.getView(0, null, null);
		ImageView coAvatar = (ImageView) coRow.findViewById(R.id.uAvatar);
		// The wait ends when the loader has finished and the image is a bitmap, so the drawable
		// read next is final.
		assertTrue(AppStart.waitUntil(() -> coAvatar.getDrawable() instanceof BitmapDrawable && ImageLoader.getInstance().getLoadingUriForView(coAvatar) == null, WAIT));
		Drawable rockets = coAvatar.getDrawable();
		coRows.getView(1, coRow, null); // a co-editor without a photo in the row that showed one
		// The row that showed rocket's picture, reused for nobody, must show a different image.
		assertNotSame(rockets, coAvatar.getDrawable());
		coEditors.findViewById(R.id.right_button).performClick();
		assertTrue(AppStart.open(coEditors) instanceof SearchUserActivity);

		// PictureDetailActivity, which nothing starts, given the extras an album tap passes
		Activity album = openAlbum(main, "宝宝的成长", "第一次去公园");
		tapRow(album, R.id.myGalleryGV, R.id.picDesTv, "第一次去公园");
		// The album tap's intent is sent to PictureDetailActivity with the same extras.
		album.startActivity(shadowOf(album).getNextStartedActivity().setClass(album, PictureDetailActivity.class));
		PictureDetailActivity picture = AppStart.open(album);
		assertTrue(AppStart.waitUntil(() -> "第一次去公园".equals(text(picture, R.id.picDesTv)), WAIT));
		assertEquals(View.VISIBLE, picture.findViewById(R.id.moreImageBtn).getVisibility());
		picture.findViewById(R.id.moreImageBtn).performClick();
		popup().findViewById(R.id.editPhoto).performClick();
		assertEquals(EditPhotoActivity.class.getName(),
				shadowOf(picture).getNextStartedActivity().getComponent().getClassName());

		// the stub screens nothing starts
		for (Class<? extends Activity> stub : Arrays.asList(ChangeProfileActivity.class, UserProtocalActivity.class,
				AnnouncementListActivity.class)) {
			// Each screen must get through creation, start and resume without failing.
			assertNotNull(Robolectric.buildActivity(stub).setup().get());
		}
		assertEquals("修改背景", text(Robolectric.buildActivity(ChangeBgActivity.class).setup().get(), R.id.header_name));
	}

	// ---------------------------------------------------------------- helpers

	private MainActivity logIn(String mobile) {
		AppStart.logIn(mobile, "abc123");
		MainActivity main = (MainActivity) AppStart.launch();
		// More than one cell means albums came in beside the create tile.
		assertTrue(AppStart.waitUntil(() -> count(main, R.id.myGalleryGV) > 1, WAIT)); // the create tile and the albums
		// Drains the intents started during log-in, so later checks read only their own.
		while (shadowOf(main).getNextStartedActivity() != null) {
			// the screens the log-in itself started
		}
		return main;
	}

	/** Opens an album from the main grid and waits for one of its photos. */
	private static Activity openAlbum(MainActivity main, String name, String photo) {
		Activity album = openRow(main, R.id.myGalleryGV, R.id.gNameTv, name);
		// Awaits at least one photo before looking for the named one.
		assertTrue(AppStart.waitUntil(() -> count(album, R.id.myGalleryGV) > 0, WAIT));
		assertNotNull(row(album, R.id.myGalleryGV, R.id.picDesTv, photo));
		return album;
	}

	private static PhotoDetailActivity openPhoto(MainActivity main, String albumName, String photo) {
		return openRow(openAlbum(main, albumName, photo), R.id.myGalleryGV, R.id.picDesTv, photo);
	}

	/** The row of a list or grid whose text view shows the given text (null if none). */
	private static View row(Activity screen, int listId, int textId, String text) {
		// Searches from the decor view, so lists in dialogs as well as the content can be found.
		return row(screen.getWindow().getDecorView(), listId, textId, text);
	}

	private static View row(View parent, int listId, int textId, String text) {
		AdapterView<?> list = (AdapterView<?>) parent.findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is drawn fresh from the adapter, so rows scrolled off screen are found too.
			View row = list.getAdapter().getView(i, null, (ViewGroup) list);
			TextView tv = row == null ? null : (TextView) row.findViewById(textId);
			if (tv != null && text.equals(tv.getText().toString())) {
				// The position is stored on the row under the pager id as a tag key, for tapRow
				// and redraw to read back.
				row.setTag(R.id.pager, i);
				return row;
			}
		}
		return null;
	}

	/** Taps that row and opens the screen it starts. */
	private static <T extends Activity> T openRow(Activity screen, int listId, int textId, String text) {
		tapRow(screen, listId, textId, text);
		return AppStart.open(screen);
	}

	/** Taps that row; returns its item. */
	private static Object tapRow(Activity screen, int listId, int textId, String text) {
		View row = row(screen, listId, textId, text);
		// The row's position gives the item click both its position and its id.
		int position = (Integer) row.getTag(R.id.pager);
		AdapterView<?> list = (AdapterView<?>) screen.findViewById(listId);
		list.performItemClick(row, position, position);
		return list.getAdapter().getItem(position);
	}

	private static int count(Activity screen, int listId) {
		return ((AdapterView<?>) screen.findViewById(listId)).getAdapter().getCount();
	}

	private static int count(View parent, int listId) {
		return ((AdapterView<?>) parent.findViewById(listId)).getAdapter().getCount();
	}

	/** Draws the row that shows text into the view of a shown row, once that view's image is in; returns that image. */
	private static Drawable redraw(Activity screen, int listId, View shown, int imageId, int textId, String text) {
		ImageView image = (ImageView) shown.findViewById(imageId);
		// Waits until the image loader has no pending load for this view, so its drawable is
		// final.
		assertTrue(AppStart.waitUntil(() -> ImageLoader.getInstance().getLoadingUriForView(image) == null, WAIT));
		Drawable before = image.getDrawable();
		AdapterView<?> list = (AdapterView<?>) screen.findViewById(listId);
		// Redraws the other row into the same view, as a list does when it reuses views.
		list.getAdapter().getView((Integer) row(screen, listId, textId, text).getTag(R.id.pager), shown, (ViewGroup) list);
		AppStart.settle();
		return before;
	}

	/** How often the stand-in saw this request. */
	private int seen(String request) {
		synchronized (backend.log) {
			// Counts under the list's lock, so a request logged meanwhile cannot break the count.
			return Collections.frequency(backend.log, request);
		}
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The pager page that shows the photo with the given description, once loaded. */
	private static View page(PhotoDetailActivity pager, String text) {
		ViewGroup vp = (ViewGroup) pager.findViewById(R.id.pager);
		View[] found = new View[1];
		// Pages load asynchronously; the wait ends when a child of the pager shows the
		// description.
		assertTrue(text, AppStart.waitUntil(() -> {
			for (int i = 0; i < vp.getChildCount(); i++) {
				if (text.equals(text(vp.getChildAt(i), R.id.picDesTv))) {
					found[0] = vp.getChildAt(i);
					return true;
				}
			}
			return false;
		}, WAIT));
		return found[0];
	}

	/** Swipes over the pager until it shows the given page (a page scrolls to its end first). */
	private static boolean turn(ViewPager pager, float from, float to, int item) {
		// Up to 4 drags: the first may only scroll the page to its end before the next one turns
		// it.
		for (int i = 0; i < 4 && pager.getCurrentItem() != item; i++) {
			swipe(pager, from, to);
		}
		return pager.getCurrentItem() == item;
	}

	/** A finger drag over the view from one height to another (fractions of its height). */
	private static void swipe(View view, float from, float to) {
		long t = SystemClock.uptimeMillis();
		// The drag runs along the middle of the view; 10 moves, 10 ms apart, then the lift at 110
		// ms.
		float x = view.getWidth() / 2f, y0 = view.getHeight() * from, y1 = view.getHeight() * to;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y1, 0));
		// The main looper is idled half a second so the view settles and any load it started is
		// posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** The content of the popup window shown last. */
	private static View popup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The popup must be showing before its content is used.
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	/** Brings a screen back to the front, as the system does when the one above it finishes. */
	private static void resume(Activity screen) {
		ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(screen), "controller");
		// Pausing before resuming plays the lifecycle a screen goes through when the one above it
		// finishes, and settling lets its reload run.
		controller.pause().resume();
		AppStart.settle();
	}
}
