/*
 * Exercises ChannelList, which keeps key-number pairs sorted by number and renumbers them on
 * moves, additions and removals, and ChannelListsNumbers, which orders saved lists by their key
 * prefix. The helpers build inputs from alternating key and number arguments and render a list as
 * text such as "b1 c2 a3", so each expected state reads as one string.
 */
package tv.dalbenia.android.api.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Channel lists: the order of the lists and the numbering of the channels in a list.
 */
public class ChannelListTest {

	/**
	 * Even positions hold keys and odd ones numbers; an odd count of arguments throws at the
	 * missing number.
	 */
	private static ChannelList list(Object... keysAndNumbers) {
		ChannelList list = new ChannelList();
		for (int i = 0; i < keysAndNumbers.length; i += 2) {
			list.add(new Pair((String) keysAndNumbers[i], (Integer) keysAndNumbers[i + 1]));
		}
		return list;
	}

	private static String numbers(ChannelList list) {
		StringBuilder b = new StringBuilder();
		for (Pair p : list) {
			b.append(b.length() > 0 ? " " : "").append(p.getKey()).append(p.getValue());
		}
		return b.toString();
	}

	@Test
	public void keepsPairsOrderedByNumberAndFindsThemByKey() {
		Map<String, Integer> numbers = new HashMap<>();
		numbers.put("ct1", 3);
		numbers.put("ct2", 1);
		numbers.put("ct3", 2);
		// The HashMap has no order, so the sorted ct2, ct3, ct1 comes from the list itself.
		ChannelList list = new ChannelList(numbers, ChannelList.PREFIX_USER);
		assertEquals(Arrays.asList("ct2", "ct3", "ct1"), list.getChannelsAsList());

		list.addToEnd("ct4");
		// Position 3 is the fourth, counted from zero; ct4 takes 4, one above the highest number
		// 3.
		assertEquals(Integer.valueOf(4), list.getValueAtPosition(3));

		// move the new channel to number 1: the others shift up and the list stays sorted
		list.changeFromDialog(3, 1);
		assertEquals(Arrays.asList("ct4", "ct2", "ct3", "ct1"), list.getChannelsAsList());
		for (int i = 0; i < list.size(); i++) {
			assertEquals(Integer.valueOf(i + 1), list.getValueAtPosition(i));
		}

		assertTrue(list.removeKey("ct3"));
		assertFalse(list.containsKey("ct3"));
		assertTrue(list.containsKey("ct1"));
	}

	@Test
	public void aNewNumberShiftsTheChannelsBetweenTheOldAndTheNewOne() {
		ChannelList up = list("a", 1, "b", 2, "c", 3, "d", 4);
		// a goes from 1 to 3; b and c, between the old and the new number, each drop by one, and d
		// at 4 is untouched.
		up.changeFromDialog(0, 3);
		assertEquals("b1 c2 a3 d4", numbers(up));

		ChannelList dragged = list("a", 1, "b", 2, "c", 3);
		dragged.moveDown(0);
		// moveDown(0) swaps a and b to give b1 a2 c3, then moveUp(2) swaps c with a; the numbers
		// stay with the positions.
		dragged.moveUp(2);
		assertEquals("b1 c2 a3", numbers(dragged));
	}

	@Test
	public void addedChannelsGoAfterTheHighestNumberAndRemovedOnesCloseTheRunBehindThem() {
		ChannelList list = list("a", 1, "b", 7);
		list.addToEnd("c");
		assertEquals("a1 b7 c8", numbers(list));

		ChannelList full = list("a", 9998, "b", ChannelList.MAX_NUMBER);
		full.addToEnd("c");
		// b already holds the highest number, so c takes it and the run below shifts down by one.
		assertEquals("a9997 b9998 c9999", numbers(full));

		ChannelList gap = list("a", 3, "b", 4, "c", 5, "d", 8);
		gap.removeItem(0);
		// Removing a3 pulls b and c down to 3 and 4; d at 8, past the gap, keeps its number.
		assertEquals("b3 c4 d8", numbers(gap));
	}

	@Test
	public void listsComeAllFirstThenPredefinedThenUserListsByName() {
		// Insertion order is kept here, so the order asserted below is made by
		// ChannelListsNumbers; the "other::" list does not appear in it.
		LinkedHashMap<String, Map<String, Integer>> saved = new LinkedHashMap<String, Map<String, Integer>>();
		saved.put("user::Zeta", numbers("kids", 2, "dal1", 1));
		saved.put("predefined::2", numbers("dal1", 1));
		saved.put("all::RADIO", numbers());
		saved.put("all::TV", numbers("news24", 2, "dal1", 1));
		saved.put("user::Alpha", numbers());
		saved.put("other::X", numbers("dal1", 1));
		ChannelListsNumbers lists = new ChannelListsNumbers(saved);

		assertEquals(Arrays.asList("all::RADIO", "all::TV", "predefined::2", "user::Alpha", "user::Zeta"),
				Arrays.asList(lists.channelLists.keySet().toArray()));
		assertEquals("dal11 kids2", numbers(lists.getByKey("user::Zeta")));
		// the spinner's lists: no "all" lists and no empty ones; radio is never offered
		assertEquals(Arrays.asList("predefined::2", "user::Zeta"), lists.getChannelListKeys(true, true));
		assertEquals(Arrays.asList("all::TV", "predefined::2", "user::Alpha", "user::Zeta"), lists.getChannelListKeys(false, false));

		lists.renameChannelList("user::Alpha", "Beta");
		// After the rename the list moves to the end instead of being placed by its name.
		assertEquals(Arrays.asList("all::TV", "predefined::2", "user::Zeta", "user::Beta"), lists.getChannelListKeys(false, false));
	}

	private static Map<String, Integer> numbers(Object... keysAndNumbers) {
		Map<String, Integer> map = new LinkedHashMap<String, Integer>();
		for (int i = 0; i < keysAndNumbers.length; i += 2) {
			map.put((String) keysAndNumbers[i], (Integer) keysAndNumbers[i + 1]);
		}
		return map;
	}
}
