package unnamed;

import java.io.DataInputStream;

public final class ResourceTable extends Sprite {
	private ArrowSlot[] entries;

	public ResourceTable(RegionPainter renderer) {
		super(renderer);
	}

	// returns the number of entries
	private int entryCount() {
		// The caller must check entries for null first, because a null table throws here.
		return entries.length;
	}

	// load animation data, the sprite image and the entry table
	public final boolean loadBundle(String imageResource, String dataResource, String entriesResource, String imageVariant) {
		try {
			loadData(dataResource);
			// The image is assigned only after the data loads; any failure in either makes the
			// method return false before the entry table is read.
			image = Sprite.loadSpriteImage(imageResource, imageVariant);
		} catch (Throwable e) {
			return false;
		}
		return readEntries(entriesResource);
	}

	// same as loadBundle() but loads the image directly
	public final boolean loadBundleSimple(String imageResource, String dataResource, String entriesResource) {
		try {
			loadData(dataResource);
			image = ResourceLoader.loadImage(imageResource);
		} catch (Throwable e) {
			return false;
		}
		return readEntries(entriesResource);
	}

	// load animation data and image only, without an entry table
	public final boolean loadIndex(String imageResource, String dataResource) {
		try {
			loadData(dataResource);
			image = ResourceLoader.loadImage(imageResource);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	// read the entry table:
	//   byte count, then count x {
	//     UTF label, uint16, uint8, uint8 id count, id count x uint8 ids
	//   }
	private boolean readEntries(String resourceName) {
		try {
			DataInputStream stream = ResourceLoader.openResource(resourceName);
			try {
				// The count is read as an unsigned byte, 0 to 255.
				int count = stream.readByte() & 255;
				entries = new ArrowSlot[count];
				for (int i = 0; i < count; i++) {
					ArrowSlot entry = new ArrowSlot(stream.readUTF());
					// The masks turn the signed reads into unsigned values: frameDelay 0 to 65535,
					// endMode and each id 0 to 255.
					entry.frameDelay = stream.readShort() & 65535;
					entry.endMode = stream.readByte() & 255;
					entry.ids = new int[stream.readByte() & 255];
					for (int j = 0; j < entry.ids.length; j++)
						entry.ids[j] = stream.readByte() & 255;
					entries[i] = entry;
				}
			} finally {
				stream.close();
			}
			return true;
		} catch (Throwable e) {
		}
		// Only a failed read of the table returns false.
		return false;
	}

	// entry by index, or null
	public final ArrowSlot getEntry(int id) {
		// Only a negative id is rejected; an id past the end of the table throws.
		if (entries != null && id >= 0)
			return entries[id];
		return null;
	}

	// index of the entry whose label matches msg, or -1
	public final int findEntry(String msg) {
		if (entries != null) {
			int cnt = entryCount();
			for (int i = 0; i < cnt; i++) {
				ArrowSlot e = entries[i];
				if (e.label.equals(msg))
					return i;
			}
		}
		return -1;
	}

	// id at position slotIdx of the entry whose label matches msg, or 0
	public final int getEntryValue(String msg, int slotIdx) {
		return getEntryValueAt(findEntry(msg), slotIdx);
	}

	// id at position slot of entry eid, or 0
	private int getEntryValueAt(int eid, int slot) {
		if (entries != null && eid >= 0 && slot >= 0) {
			ArrowSlot e = entries[eid];
			// A position beyond the entry's ids yields 0, the same value as a missing entry or
			// label.
			if (slot >= e.ids.length)
				return 0;
			return e.ids[slot];
		}
		return 0;
	}
}
