/*
 * Turns a WinkStreamResource into a display row holding the message, poster image, first picture
 * references and a short relative posting age. The constructor copies ids into inherited
 * BaseListItem fields, picks a display name, then calls setTimeSincePost, which is the only place
 * the posted field gets set. Lombok generates accessors, and its equality ignores the inherited
 * fields.
 */
package com.telretec.vipwink.ui.listitems;

import com.telretec.vipwink.resources.WinkStreamResource;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;

@Data
@EqualsAndHashCode(callSuper = false)
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"posted", "name", "username", "message",
		"profileThumbnail", "picture1uid", "picture1bitly"})}))
public class WinkItem extends BaseListItem implements Serializable {

	private String posted, name, username, message, profileThumbnail, picture1uid, picture1bitly;

	public WinkItem(WinkStreamResource winkResource) {
		this.id = winkResource.getResourceId();
		this.uId = winkResource.getUid();
		this.replyUid = winkResource.getReplyUid();
		this.tableIndex = winkResource.getTableIndex();
		this.username = winkResource.getPosterName();
		// A null text becomes an empty string, so message is never null after this constructor.
		this.message = winkResource.getText() != null ? winkResource.getText() : "";
		this.profileThumbnail = winkResource.getPosterImageUrl();
		this.picture1uid = winkResource.getPicture1uid();
		this.picture1bitly = winkResource.getPicture1bitly();
		// Poster, then subscriber, then celebrity screen name wins, and if all three are null,
		// name stays null.
		if (winkResource.getPosterScreenName() != null) {
			name = winkResource.getPosterScreenName();
		} else if (winkResource.getSubscriberScreenName() != null) {
			name = winkResource.getSubscriberScreenName();
		} else if (winkResource.getCelebrityScreenName() != null) {
			name = winkResource.getCelebrityScreenName();
		}
		// This local posted shadows the field and is boxed to Long for the call below.
		long posted = winkResource.getPostedAt();
		setTimeSincePost(posted);
    }

	// Stores the elapsed time since posting as days ("Nd"), hours ("Nh") or minutes ("Nm").
	private void setTimeSincePost(Long timeInMillis) {
		// Both times are read in the JVM's default time zone, so they are compared on the same
		// local clock.
		LocalDateTime postedDate = new LocalDateTime(timeInMillis);
		LocalDateTime currentDate = new LocalDateTime();

		int days = Days.daysBetween(postedDate, currentDate).getDays();
		// Joda counts whole, truncated units and the largest nonzero one is used, so 1 day 5 hours
		// gives "1d", 3 hours 20 minutes gives "3h", and 45 minutes gives "45m".
		if (days == 0) {
			int hours = Hours.hoursBetween(postedDate, currentDate).getHours();
			if (hours == 0) {
				int mins = Minutes.minutesBetween(postedDate, currentDate).getMinutes();
				posted = mins + "m";
			} else {
				posted = hours + "h";
			}
		} else {
			posted = days + "d";
		}

	}
}
