package tv.dalbenia.android.api.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ChannelListTest {

    @Test
    public void keepsPairsOrderedByNumberAndFindsThemByKey() {
        Map<String, Integer> numbers = new HashMap<>();
        numbers.put("ct1", 3);
        numbers.put("ct2", 1);
        numbers.put("ct3", 2);
        ChannelList list = new ChannelList(numbers, ChannelList.PREFIX_USER);
        assertEquals(Arrays.asList("ct2", "ct3", "ct1"), list.getChannelsAsList());

        list.addToEnd("ct4");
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
}
