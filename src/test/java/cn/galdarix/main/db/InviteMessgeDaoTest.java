/*
 * Checks the invite-message store in a Robolectric application: two saved invites come back newest
 * first with sender, reason and status intact, and deleting by sender removes only that sender's
 * row.
 */
package cn.galdarix.main.db;

import static org.junit.Assert.assertEquals;

import cn.galdarix.main.domain.InviteMessage;
import cn.galdarix.main.domain.InviteMessage.InviteMesageStatus;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InviteMessgeDaoTest {

	@Test
	public void savesListsNewestFirstAndDeletesBySender() {
		InviteMessgeDao dao = new InviteMessgeDao(RuntimeEnvironment.getApplication());
		// Empties the store first so that the counts below see only the two messages saved here.
		for (InviteMessage old : dao.getMessagesList()) dao.deleteMessage(old.getFrom());
		dao.saveMessage(invite("101", "加个好友呗", InviteMesageStatus.BEINVITEED));
		dao.saveMessage(invite("102", "一起练", InviteMesageStatus.BEAGREED));

		List<InviteMessage> list = dao.getMessagesList();
		assertEquals(2, list.size());
		// 102 was saved second, so the newest-first order puts it at index 0.
		assertEquals("102", list.get(0).getFrom());
		assertEquals(InviteMesageStatus.BEAGREED, list.get(0).getStatus());
		assertEquals("加个好友呗", list.get(1).getReason());

		dao.deleteMessage("102");
		assertEquals("101", dao.getMessagesList().get(0).getFrom());
		assertEquals(1, dao.getMessagesList().size());
	}

	private static InviteMessage invite(String from, String reason, InviteMesageStatus status) {
		InviteMessage message = new InviteMessage();
		message.setFrom(from);
		message.setReason(reason);
		message.setStatus(status);
		message.setTime(System.currentTimeMillis());
		return message;
	}
}
