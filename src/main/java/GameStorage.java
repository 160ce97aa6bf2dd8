/*
 * Resets the shared GameState to new-game values and saves it with the MIDP RecordStore API. Two
 * stores are used: "jianSms" holds the sound purchase bytes and a flag, and "jian" holds the full
 * progress snapshot. Every save serialises into a byte array first, then either overwrites record
 * 1 or adds it when the store is empty, so each store keeps one record. Failures are printed and
 * swallowed, so callers never see an exception.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameStorage {
	/**
	 * Shared game state: reset overwrites it, loadSms fills its sound fields, and the save methods
	 * read it (saveGame also sets hasSave).
	 */
	GameState state;

	/**
	 * Reopened by every save or load and closed before that call returns normally, so no open
	 * handle is kept between calls.
	 */
	RecordStore store;

	public GameStorage(GameState state) { this.state = state; }

	/**
	 * Puts every persisted field back to new-game values. With save equal to 1 the defaults are
	 * written at once through saveGame(0), which leaves hasSave at 0; any other value changes
	 * memory only.
	 */
	public final void reset(int save)
	{
		int i;

		state.pendingKey = 0;
		state.hasSave = 0;

		// Only column 1 of each itemCounts row is cleared; column 0 is kept, and saveGame writes
		// the same column.
		for (i = 0; i < state.itemCounts.length; i++)
		{
			state.itemCounts[i][1] = 0;
		}

		state.goldCoins = 0;
		state.expPoints = 0;

		state.mana = 100;
		state.manaMax = 100;
		state.baseAtk = 100;
		state.player.health = 100;

		for (i = 0; i < 3; i++)
		{
			state.weaponTiers[i] = 1;
		}

		for (i = 0; i < 3; i++)
		{
			state.weaponLevels[i] = 1;
		}

		for (i = 0; i < 3; i++)
		{
			int j;
			for (j = 0; j < 6; j++)
			{
				state.equipGrades[i][j] = 0;
			}
		}

		for (i = 0; i < 3; i++)
		{
			int j;
			for (j = 0; j < 7; j++)
			{
				if (j == 0)
				{
					state.socketSkills[i][j] = 2;
				}
				else
				{
					state.socketSkills[i][j] = -1;
				}
			}
		}

		for (i = 0; i < 3; i++)
		{
			int j;
			for (j = 0; j < 6; j++)
			{
				state.socketItems[i][j] = -1;
			}
		}

		for (i = 0; i < state.keyStates.length; i++)
		{
			state.keyStates[i] = 0;
		}

		state.story.currentIndex = 0;
		state.story.nextIndex = 0;

		// Only row 0 of storyRows is marked with 1 in column 1; every other row is cleared.
		for (i = 0; i < state.story.storyRows.length; i++)
		{
			if (i == 0)
			{
				state.story.storyRows[i][1] = 1;
			}
			else
			{
				state.story.storyRows[i][1] = 0;
			}
		}

		state.story.startIndex = 0;
		state.pauseState = 0;
		state.returnLevel = 57;
		state.direction = 1;
		state.activeWeapon = 0;
		state.maxWeaponUnlocked = 0;
		for (i = 0; i < state.hud.challengeDone.length; i++)
		{
			state.hud.challengeDone[i] = 0;
		}

		for (i = 0; i < state.statValues.length; i++)
		{
			state.statValues[i] = 0;
		}

		// The whole flagBytes array is cleared here, although saveGame stores only its first three
		// entries.
		for (i = 0; i < state.flagBytes.length; i++)
		{
			state.flagBytes[i] = 0;
		}

		for (i = 0; i < state.loader.specialLevelDone.length; i++)
		{
			state.loader.specialLevelDone[i] = 0;
		}

		for (i = 0; i < state.hud.challengeBest.length; i++)
		{
			state.hud.challengeBest[i] = 0;
		}

		for (i = 0; i < state.hud.teleportOpen.length; i++)
		{
			state.hud.teleportOpen[i] = 0;
		}

		// pendingKey, bonusLevelA, bonusLevelB, priceDivisor and bonusLevelD are reset but are not
		// among the values saveGame writes.
		state.bonusLevelA = 1;
		state.bonusLevelB = 0;
		state.priceDivisor = 1;
		state.bonusLevelD = 1;
		state.metricsArtCount = 0;

		if (save == 1)
		{
			saveGame(0);
		}
	}

	/**
	 * Stores sound.purchased as one byte per entry, followed by sound.flag as a 4-byte int; with
	 * four entries the record is 8 bytes.
	 */
	public final void saveSms()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			
			int i;
			for (i = 0; i < state.sound.purchased.length; i++)
			{				
				dos.writeByte(state.sound.purchased[i]);
			}
			dos.writeInt(state.sound.flag);

			this.store = RecordStore.openRecordStore("jianSms", true);

			// In a new store the first added record gets id 1, so once any record exists record 1
			// is overwritten in place.
			if (this.store.getNumRecords() != 0)
			{
				this.store.setRecord(1, bos.toByteArray(), 0,
					bos.toByteArray().length);
			}
			else
			{
				this.store.addRecord(bos.toByteArray(), 0,
					bos.toByteArray().length);
			}

			this.store.closeRecordStore();
			dos.close();
			bos.close();
		}
		catch (Exception e)
		{
			// A failure is only printed; the caller gets no signal and memory is unchanged.
			e.printStackTrace();
		}
	}

	/**
	 * Reads the record in exactly the order saveSms writes it. If the record is shorter than the
	 * current purchased length plus four bytes, a read throws, the error is printed, and the
	 * entries already read stay overwritten.
	 */
	public final void loadSms()
	{
		try
		{
			this.store = RecordStore.openRecordStore("jianSms", true);

			// With an empty store nothing is read, so the sound fields keep their values;
			// openRecordStore with true still creates the store.
			if (this.store.getNumRecords() != 0)
			{
				ByteArrayInputStream bis = new ByteArrayInputStream(
						this.store.getRecord(1));
				DataInputStream dis = new DataInputStream(bis);
				
				int i;
				for (i = 0; i < state.sound.purchased.length; i++)
				{
					state.sound.purchased[i] = dis.readByte();
				}

				state.sound.flag = dis.readInt();

				dis.close();
				bis.close();
			}

			this.store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds the whole snapshot in memory and writes it as record 1 of "jian". savedFlag becomes
	 * hasSave and is the record's first int; reset passes 0.
	 */
	public final void saveGame(int savedFlag)
	{
		try
		{
			state.hasSave = savedFlag;

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			
			dos.writeInt(state.hasSave);

			// The order and widths below are the record format: a reader must consume the same
			// fields in the same sequence, and inserting a field shifts everything after it.
			int i;
			for (i = 0; i < state.itemCounts.length; i++)
			{
				dos.writeInt(state.itemCounts[i][1]);
			}

			dos.writeInt(state.goldCoins);
			dos.writeInt(state.expPoints);
			dos.writeInt(state.story.currentIndex);
			dos.writeInt(state.story.nextIndex);

			// Each storyRows column-1 value is written as a 2-byte short, so values outside 16
			// bits lose their high bits; equipGrades below works the same way.
			for (i = 0; i < state.story.storyRows.length; i++)
			{
				dos.writeShort(state.story.storyRows[i][1]);
			}

			dos.writeInt(state.story.startIndex);
			// pauseState, keyStates, challengeDone, flagBytes and specialLevelDone are written as
			// single bytes, so only their low 8 bits are kept.
			dos.writeByte(state.pauseState);
			dos.writeInt(state.player.health);
			dos.writeInt(state.mana);
			dos.writeInt(state.manaMax);
			dos.writeInt(state.baseAtk);
			
			for (i = 0; i < 3; i++)
			{
				dos.writeInt(state.weaponTiers[i]);
			}

			for (i = 0; i < 3; i++)
			{
				dos.writeInt(state.weaponLevels[i]);
			}

			for (i = 0; i < 3; i++)
			{
				int j;
				for (j = 0; j < 6; j++)
				{
					dos.writeShort(state.equipGrades[i][j]);
				}
			}

			for (i = 0; i < 3; i++)
			{
				int j;
				for (j = 0; j < 7; j++)
				{
					dos.writeInt(state.socketSkills[i][j]);
				}
			}

			for (i = 0; i < state.keyStates.length; i++)
			{
				dos.writeByte(state.keyStates[i]);
			}

			dos.writeInt(state.returnLevel);
			dos.writeInt(state.direction);
			dos.writeInt(state.maxWeaponUnlocked);
			dos.writeBoolean(state.story.pendingReset);
			dos.writeInt(state.story.trackedBossType);
			
			for (i = 0; i < state.hud.challengeDone.length; i++)
			{
				dos.writeByte(state.hud.challengeDone[i]);
			}

			for (i = 0; i < state.statValues.length; i++)
			{
				dos.writeInt(state.statValues[i]);
			}

			for (i = 0; i < 3; i++)
			{
				dos.writeByte(state.flagBytes[i]);
			}

			for (i = 0; i < state.loader.specialLevelDone.length; i++)
			{
				dos.writeByte(state.loader.specialLevelDone[i]);
			}

			dos.writeInt(state.activeWeapon);
			
			for (i = 0; i < state.hud.challengeBest.length; i++)
			{
				dos.writeInt(state.hud.challengeBest[i]);
			}

			for (i = 0; i < state.hud.teleportOpen.length; i++)
			{
				dos.writeInt(state.hud.teleportOpen[i]);
			}

			dos.writeInt(state.metricsArtCount);
			for (i = 0; i < 3; i++)
			{
				int j;
				for (j = 0; j < 6; j++)
				{
					dos.writeInt(state.socketItems[i][j]);
				}
			}

			// The store is opened only after serialisation finishes, so an exception while writing
			// fields leaves the stored record untouched.
			this.store = RecordStore.openRecordStore("jian", true);

			if (this.store.getNumRecords() != 0)
			{
				this.store.setRecord(1, bos.toByteArray(), 0,
					bos.toByteArray().length);
			}
			else
			{
				this.store.addRecord(bos.toByteArray(), 0,
					bos.toByteArray().length);
			}

			this.store.closeRecordStore();
			dos.close();
			bos.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
