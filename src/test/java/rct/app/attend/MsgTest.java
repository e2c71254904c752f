/*
 * Drives message-wall, official-message and homework requests against the stub server, then checks
 * both the events heard and the data left in the models or on the server. Listeners turn callbacks
 * into strings and run compares the n-th recorded event, so each count passed to run includes
 * every earlier event not yet cleared. Helpers read ids from a JSON list, fetch a server card and
 * load the first wall page.
 */
package rct.app.attend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import dli.actor.msg.MsgRequest;
import dli.model.BookOpData;
import dli.model.DownloadList;
import dli.model.MsgWallData;
import dli.model.OfficialMsgData;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MsgTest extends AppTestCase {

	private MsgWallData wall() {
		return MsgWallData.getData(op);
	}

	private void listenWall() {
		listen(new MsgWallData.MsgWallListener() {
			public void onMsgListLoaded(boolean isReady) { events.add("loaded:" + isReady); }
			public void onMsgListProgress(int pages, int total) { events.add("progress:" + pages + "/" + total); }
			public void onFilterListLoaded(boolean isReady) { events.add("filterLoaded:" + isReady); }
			public void onFilterListProgress(int pages, int total) { events.add("filterProgress:" + pages + "/" + total); }
			public void onMsgUpdate(int mid) { events.add("update:" + mid); }
			public void onMsgError(String msg) { events.add("msgError:" + msg); }
		});
	}

	private static List<Integer> ids(JSONArray list) {
		List<Integer> ids = new ArrayList<Integer>();
		// A null list yields an empty id list, and an entry without an id reads as 0.
		for (int i = 0; list != null && i < list.length(); i++)
			ids.add(list.optJSONObject(i).optInt("id"));
		return ids;
	}

	private JSONObject card(int id) throws Exception {
		// Looks cards up by position, so card id n must sit at index n minus 1 in the server's
		// cards array.
		return server.getState().getJSONArray("cards").getJSONObject(id - 1);
	}

	/** Loads the first page of the whole wall. */
	private void loadWall() throws Exception {
		listenWall();
		// A first-page load gives two events, so waiting for the second and then clearing lets
		// each test count from zero.
		run(new MsgRequest(null, 0, null, false, true), 2);
		events.clear();
	}

	@Test
	public void messageListPagesInOrder() throws Exception {
		listenWall();
		// Twelve messages fill two pages, so the first page holds 10 entries and reports progress
		// 1 of 2 after loaded:false. The same request with its last argument false then appends
		// the rest, giving all 12 ids in order while getPageNo reads 1.
		assertEquals("progress:1/2", run(new MsgRequest(null, 0, null, false, true), 2));
		assertEquals("loaded:false", events.get(0));
		assertEquals(10, wall().getMsgList().length());
		assertEquals("loaded:true", run(new MsgRequest(null, 0, null, false, false), 3));
		assertEquals(ids(wall().getMsgList()).toString(), "[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12]");
		assertEquals(1, wall().getPageNo());
	}

	@Test
	public void filtersReachTheServer() throws Exception {
		listenWall();
		Object[][] cases = { { new MsgRequest("4", 0, null, false, true), "[6]" },
				{ new MsgRequest("2", 0, null, false, true), "[5]" },
				{ new MsgRequest(null, 0, new JSONArray().put(101), true, true), "[3, 12]" },
				{ new MsgRequest(null, 0, new JSONArray().put(2), false, true), "[5]" },
				{ new MsgRequest(null, 1767744000L, null, false, true, new JSONArray().put(2)), "[7, 8, 9, 10, 11, 12]" },
				{ new MsgRequest(null, 0, null, false, true, new JSONArray().put(1)), "[]" } };
		for (int i = 0; i < cases.length; i++) {
			// Each case adds two events, so case i ends at event 2i+2 (for i = 2, event 6); each
			// result replaces the previous list.
			assertEquals("loaded:true", run((MsgRequest) cases[i][0], 2 * i + 2));
			assertEquals(cases[i][1], ids(wall().getMsgList()).toString());
		}
	}

	@Test
	public void filterListPagesApartFromTheWall() throws Exception {
		loadWall();
		MsgRequest request = new MsgRequest();
		// The filter list pages on its own: two filter pages give 12 entries, while the wall list
		// keeps its 10.
		request.setMsgFilterRequest(null, 0, null, false, true, null);
		assertEquals("filterProgress:1/2", run(request, 2));
		request.setMsgFilterRequest(null, 0, null, false, false, null);
		assertEquals("filterLoaded:true", run(request, 3));
		assertEquals(12, wall().getFilterList().length());
		assertEquals(10, wall().getMsgList().length());
	}

	@Test
	public void messageDetailIsMergedIntoTheEntry() throws Exception {
		loadWall();
		// Changing the server card after the wall loaded shows that the detail request fetches
		// fresh data and merges it into the held entry as homeworkStatus.
		card(1).getJSONObject("homework").put("status", 2);
		assertEquals("update:1", run(new MsgRequest(MsgRequest.ACTION_MESSAGE_LOAD_DETAIL, 1), 1));
		assertEquals(2, wall().getMsgDataById(1).getInt("homeworkStatus"));
		// Id 0 gives the out-of-index message, while an unknown id 99 gives the server's error
		// text.
		assertEquals("msgError:out of message index", run(new MsgRequest(MsgRequest.ACTION_MESSAGE_LOAD_DETAIL, 0), 2));
		assertEquals("msgError:[錯誤] The message does not exist.", run(new MsgRequest(MsgRequest.ACTION_MESSAGE_LOAD_DETAIL, 99), 3));
	}

	@Test
	public void homeworkBookIsDownloadedThenOpened() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "oral/mepub");
		assertTrue(dir.mkdirs());
		File leftover = new File(dir, "old.mepub.part");
		// A leftover .part file exists before the wall loads, and the next assertion checks that
		// it is gone afterwards.
		assertTrue(leftover.createNewFile());
		loadWall();
		assertFalse(leftover.exists());
		listen(new DownloadList.DownloadListener() {
			public void onTaskDone(int task, String path) { events.add("done:" + path); }
			public void onTaskError(int task, String msg) { events.add("downloadError:" + msg); }
		});
		listen(new BookOpData.BookOpListener() {
			public void onBookOpen(String path) { events.add("open:" + path); }
		});
		File book = new File(dir, "seed.mepub");
		// The first book request downloads into the directory and reports done; the second finds
		// the file present and opens it instead.
		assertEquals("done:" + book.getPath(), run(new MsgRequest(MsgRequest.ACTION_MESSAGE_LOAD_BOOK, 1), 1));
		FileInputStream in = new FileInputStream(book);
		byte[] text = new byte[(int) book.length()];
		in.read(text);
		in.close();
		assertEquals(server.getState().getJSONObject("books").getString("seed.mepub"), new String(text, StandardCharsets.UTF_8));
		assertEquals("open:" + book.getPath(), run(new MsgRequest(MsgRequest.ACTION_MESSAGE_LOAD_BOOK, 1), 2));

		// Pointing the held homework at a book the server lacks gives a download error and leaves
		// only the earlier book in the directory.
		wall().getMsgDataById(1).getJSONObject("homework").put("book_id", "gone.mepub")
				.put("bookUrl", server.getHost() + "books/gone.mepub");
		assertEquals("downloadError:The download is not available.", run(new MsgRequest(MsgRequest.ACTION_MESSAGE_LOAD_BOOK, 1), 3));
		assertEquals(1, dir.list().length);
		assertEquals("msgError:homework not found", run(new MsgRequest(MsgRequest.ACTION_MESSAGE_LOAD_BOOK, 2), 4));
	}

	@Test
	public void signHomeworkIsRecordedAndShown() throws Exception {
		loginParent();
		loadWall();
		// Signing message 1 as user 2 updates the held entry and also the server's assignment,
		// which records that a parent signed.
		assertEquals("update:1", run(new MsgRequest(MsgRequest.ACTION_MESSAGE_SIGN, 1, 2, true), 1));
		assertEquals(1, wall().getMsgDataByMidAndUid(1, 2).getJSONObject("data").getInt("signed"));
		JSONObject assignment = card(1).getJSONArray("assignments").getJSONObject(0);
		assertEquals(1, assignment.getInt("signed"));
		assertTrue(assignment.getBoolean("isParent"));
		// User 0 gives the out-of-index message, while user 1 reaches the server, which reports
		// the message is not assigned.
		assertEquals("msgError:out of message index", run(new MsgRequest(MsgRequest.ACTION_MESSAGE_SIGN, 1, 0, true), 2));
		assertEquals("msgError:[錯誤] The message is not assigned to this user.",
				run(new MsgRequest(MsgRequest.ACTION_MESSAGE_SIGN, 1, 1, true), 3));

		// Two signs sent before either answer arrives each mark their own entry.
		op.executeAction(new MsgRequest(MsgRequest.ACTION_MESSAGE_SIGN, 5, 2, false));
		op.executeAction(new MsgRequest(MsgRequest.ACTION_MESSAGE_SIGN, 9, 2, true));
		// Three earlier events plus update:5 and update:9 make five; their order is not fixed,
		// hence containsAll.
		await(5);
		assertTrue(events.toString(), events.containsAll(Arrays.asList("update:5", "update:9")));
		assertEquals(1, wall().getMsgDataByMidAndUid(5, 2).getJSONObject("data").getInt("signed"));
		assertEquals(1, wall().getMsgDataByMidAndUid(9, 2).getJSONObject("data").getInt("signed"));
	}

	@Test
	public void signMessageAlsoEndsModify() throws Exception {
		loginParent();
		loadWall();
		// This sign action sets signed to 1 and also clears modify to 0, both in the held entry
		// and on the server.
		assertEquals("update:2", run(new MsgRequest(MsgRequest.ACTION_MESSAGE_SIGN_MESSAGE, 2, 2, false), 1));
		JSONObject data = wall().getMsgDataByMidAndUid(2, 2).getJSONObject("data");
		assertEquals(1, data.getInt("signed"));
		assertEquals(0, data.getInt("modify"));
		assertEquals(0, card(2).getJSONArray("assignments").getJSONObject(0).getInt("modify"));
	}

	@Test
	public void officialMessagesPageTheGroupsBroadcastCards() throws Exception {
		listen(new OfficialMsgData.OfficialMsgListener() {
			public void onListLoaded(boolean isReady) { events.add("loaded:" + isReady); }
			public void onListProgress(int pages, int total) { events.add("progress:" + pages + "/" + total); }
		});
		// Group 1's broadcast cards 3, 7 and 12 fit on one page, so loaded:true is event 2, and
		// the next-page request adds nothing.
		assertEquals("loaded:true", run(new MsgRequest(1, true), 2));
		assertEquals("[3, 7, 12]", ids(OfficialMsgData.getData(op).getList()).toString());
		assertEquals("loaded:true", run(new MsgRequest(1, false), 3));
		assertEquals(3, OfficialMsgData.getData(op).getList().length());

		// The next official page follows the official list, whatever page the wall reached since.
		JSONArray cards = server.getState().getJSONArray("cards");
		// Nine more broadcast cards make twelve, so after loaded:false at event 4 the first page
		// reports 1 of 2 at event 5.
		for (int id = 101; id <= 109; id++)
			cards.put(new JSONObject().put("id", id).put("gid", 1).put("broadcast", 1).put("assignments", new JSONArray()));
		assertEquals("progress:1/2", run(new MsgRequest(1, true), 5));
		events.clear();
		loadWall();
		// Paging the wall in between does not move the official list's page: its next-page request
		// still brings all 12 cards.
		assertEquals("loaded:true", run(new MsgRequest(null, 0, null, false, false), 1));
		assertEquals("loaded:true", run(new MsgRequest(1, false), 2));
		assertEquals(12, OfficialMsgData.getData(op).getList().length());
	}
}
