/*
 * Small text helpers for capitalizing a first letter and joining user short names into a readable
 * English list.
 */
package co.prisator.marcopolo.backend.utils;

import co.prisator.marcopolo.backend.models.User;

import java.util.List;

public class StringUtils {
	public static String capitalizeFirstLetter(String string) {
		if (string != null && !string.isEmpty() && Character.isLowerCase(string.charAt(0))) {
			StringBuilder sb = new StringBuilder(string);
			sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
			return sb.toString();
		} else {
			return string;
		}
	}

	/**
	 * With names A, B, C this gives "A, B and C"; with A, B it gives "A and B"; one name stands
	 * alone and an empty list gives "".
	 */
	public static String buildNameList(List<User> recipients) {
		StringBuilder stringBuilder = new StringBuilder();

		for (int i = 0; i < recipients.size(); i++) {
			User user = recipients.get(i);
			stringBuilder.append(user.getShortName());

			if (i == recipients.size() - 2) {
				stringBuilder.append(" and ");
			} else if (i < recipients.size() - 2 && recipients.size() > 1) {
				stringBuilder.append(", ");
			}
		}

		return stringBuilder.toString();
	}
}
