/*
 * Keeps up to ten profile records in the "sdk" record store, with record 1 holding an 11-byte
 * index: byte 0 counts records added so far, and bytes 1 to 10 give each profile's record id, 0
 * for none, or the id plus 10 once marked consumed. getInstance loads or creates the index. save,
 * load and markConsumed each open the store, act through the index, rewrite record 1 when the
 * index changes, and close the store again; isFree reads only the in-memory index.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveStore {
	private static SaveStore instance;
	private static String storeName = "sdk";
	private byte[] index;

	protected SaveStore() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName, true);
			int n = rs.getNumRecords();
			if (n < 1) {
				// A new store's count starts at 1 for the index record itself, so the first
				// profile record added becomes record 2.
				index = new byte[11];
				index[0] = 1;
				rs.addRecord(index, 0, index.length);
			} else {
				index = rs.getRecord(1);
			}
		} catch (RecordStoreException e) {
			// On a failure index stays null and getInstance tries again at its next call.
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static SaveStore getInstance() {
		if (instance == null || instance.index == null)
			instance = new SaveStore();
		return instance;
	}

	public final void save(int profileId, byte[] record) {
		RecordStore rs = null;
		try {
			// Slot 0 holds the count, so profile 0 and ids above 10 raise an exception that the
			// catch below only prints, leaving the store unchanged.
			if (profileId == 0 || profileId > 10)
				throw new RecordStoreException();
			boolean updateProfileList = false;
			rs = RecordStore.openRecordStore(storeName, false);

			if (index[profileId] == 0) {
				updateProfileList = true;
				// RMS numbers new records in order, so the count incremented after addRecord
				// should equal the new record's id; a failed add leaves the index as it was.
				rs.addRecord(record, 0, record.length);
				index[profileId] = ++index[0];
			} else if (index[profileId] > 10) {
				updateProfileList = true;
				rs.setRecord(index[profileId] - 10, record, 0, record.length);
				index[profileId] -= 10;
			} else {
				rs.setRecord(index[profileId], record, 0, record.length);
			}
			if (updateProfileList) {
				rs.setRecord(1, index, 0, index.length);
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public final byte[] load(int profileId) {
		RecordStore rs = null;
		try {
			if (profileId == 0 || profileId > 10)
				throw new RecordStoreException();
			// Free and consumed profiles both read as having no data, without opening the store.
			if (index[profileId] == 0 || index[profileId] > 10)
				return null;
			rs = RecordStore.openRecordStore(storeName, false);
			return rs.getRecord(index[profileId]);

		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public final void markConsumed(int profileId) {
		RecordStore rs = null;
		try {
			if (profileId == 0 || profileId > 10)
				throw new RecordStoreException();
			rs = RecordStore.openRecordStore(storeName, false);

			if (index[profileId] == 0 || index[profileId] > 10)
				return;
			// Adding 10 keeps the record id while hiding it from load, so a later save overwrites
			// that record instead of adding one.
			index[profileId] += 10;
			rs.setRecord(1, index, 0, index.length);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public final boolean isFree(int profileId) {
		// Uses the same test as load, so consumed profiles also count as free.
		return (profileId != 0 && (index[profileId] == 0 || index[profileId] > 10));
	}
}
