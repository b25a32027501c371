/*
 * Maps a tag keyed by tag, holding a description and an image id, both limited to 45 characters,
 * plus a rectangle. The class has no explicit constructor, so the key is only filled through the
 * Entity base.
 */
package renrenix.entities;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns = {Tag.F.TAG})
public class Tag extends Entity<Tag> {


	public Tag setDesc(String desc) {
		return (Tag) setEmptyIsNull(F.DESC, desc, 45);
	}

	public Tag setImageId(String imageId) {
		return (Tag) setEmptyIsNull(F.IMAGE_ID, imageId, 45);
	}

	// The four edges are stored as separate integer columns in the order top, left, bottom and
	// right, and the call returns the same instance.
	public Tag setCoordinates(int top, int left, int bottom, int right) {
		return this.set(F.TOP, top).set(F.LEFT, left).set(F.BOTTOM, bottom).set(F.RIGHT, right);
	}

	public static class F {
		public static final String TAG = "tag";
		public static final String DESC = "tag_desc";
		public static final String TOP = "tag_top";
		public static final String LEFT = "tag_left";
		public static final String BOTTOM = "tag_bottom";
		public static final String RIGHT = "tag_right";
		public static final String IMAGE_ID = "tag_imageid";
	}
}
