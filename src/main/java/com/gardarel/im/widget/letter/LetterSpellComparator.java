/*
 * Sorts friends by their sort letters, putting those whose first character is not A to Z after all
 * the lettered ones, with plain string order inside each group.
 */
package com.gardarel.im.widget.letter;

import com.gardarel.im.model.FriendsVo;

import java.util.Comparator;

/**
 * 按拼音首字母排序，"#"（非字母）排在最后
 */
public class LetterSpellComparator implements Comparator<FriendsVo> {

	@Override
	public int compare(FriendsVo o1, FriendsVo o2) {
		String l1 = o1.getSortLetters();
		String l2 = o2.getSortLetters();
		boolean other1 = !isLetter(l1);
		boolean other2 = !isLetter(l2);
		if (other1 != other2) {
			return other1 ? 1 : -1;
		}
		return l1.compareTo(l2);
	}

	private boolean isLetter(String sortLetters) {
		// Empty or null sort letters throw here.
		char c = sortLetters.charAt(0);
		return c >= 'A' && c <= 'Z';
	}
}
