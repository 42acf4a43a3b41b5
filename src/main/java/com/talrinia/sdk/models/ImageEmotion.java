package com.talrinia.sdk.models;

import java.util.Comparator;

/**
 * Base of the items the user has seen: EmotionLocal and Multicontent. Dates are kept as
 * "yyyy-MM-dd HH:mm:ss" text, which sorts in time order.
 */
public class ImageEmotion {
	protected String created_at;
	protected String last_seen_at;
	private boolean visibility = true;

	public String getCreated_at() {
		return created_at;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	public String getLast_seen_at() {
		return last_seen_at;
	}

	public void setLast_seen_at(String last_seen_at) {
		this.last_seen_at = last_seen_at;
	}

	public boolean isVisible() {
		return visibility;
	}

	public void setIsVisible(boolean visibility) {
		setVisible(visibility);
	}

	public void setVisible(boolean visibility) {
		this.visibility = visibility;
	}

	public static Comparator<ImageEmotion> getByCreatedAt() {
		return Comparator.comparing(ImageEmotion::getCreated_at, Comparator.nullsFirst(Comparator.<String>naturalOrder()));
	}
}
