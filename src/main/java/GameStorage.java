import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameStorage {
	GameState state;

	RecordStore store;

	public GameStorage(GameState state) { this.state = state; }

	public final void reset(int save)
	{
		int i;

		state.mode = 0;
		state.saveSlot = 0;

		for (i = 0; i < state.itemStates.length; i++)
		{
			state.itemStates[i][1] = 0;
		}

		state.gold = 0;
		state.score = 0;

		state.health = 100;
		state.energy = 100;
		state.stamina = 100;
		state.player.maxHp = 100;

		for (i = 0; i < 3; i++)
		{
			state.levels[i] = 1;
		}

		for (i = 0; i < 3; i++)
		{
			state.levelFlags[i] = 1;
		}

		for (i = 0; i < 3; i++)
		{
			int j;
			for (j = 0; j < 6; j++)
			{
				state.grid[i][j] = 0;
			}
		}

		for (i = 0; i < 3; i++)
		{
			int j;
			for (j = 0; j < 7; j++)
			{
				if (j == 0)
				{
					state.slots[i][j] = 2;
				}
				else
				{
					state.slots[i][j] = -1;
				}
			}
		}

		for (i = 0; i < 3; i++)
		{
			int j;
			for (j = 0; j < 6; j++)
			{
				state.targets[i][j] = -1;
			}
		}

		for (i = 0; i < state.flags.length; i++)
		{
			state.flags[i] = 0;
		}

		state.progress.stage = 0;
		state.progress.subStage = 0;

		for (i = 0; i < state.progress.entries.length; i++)
		{
			if (i == 0)
			{
				state.progress.entries[i][1] = 1;
			}
			else
			{
				state.progress.entries[i][1] = 0;
			}
		}

		state.progress.counter = 0;
		state.turn = 0;
		state.timer = 57;
		state.lives = 1;
		state.bonus = 0;
		state.extra = 0;
		for (i = 0; i < state.board.tiles.length; i++)
		{
			state.board.tiles[i] = 0;
		}

		for (i = 0; i < state.rewards.length; i++)
		{
			state.rewards[i] = 0;
		}

		for (i = 0; i < state.unlocks.length; i++)
		{
			state.unlocks[i] = 0;
		}

		for (i = 0; i < state.journal.entries.length; i++)
		{
			state.journal.entries[i] = 0;
		}

		for (i = 0; i < state.board.counts.length; i++)
		{
			state.board.counts[i] = 0;
		}

		for (i = 0; i < state.board.marks.length; i++)
		{
			state.board.marks[i] = 0;
		}

		state.musicOn = 1;
		state.soundOn = 0;
		state.vibrate = 1;
		state.hintsOn = 1;
		state.checksum = 0;

		if (save == 1)
		{
			saveGame(0);
		}
	}

	public final void saveSms()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			
			int i;
			for (i = 0; i < state.profile.nameBytes.length; i++)
			{				
				dos.writeByte(state.profile.nameBytes[i]);
			}
			dos.writeInt(state.profile.version);

			this.store = RecordStore.openRecordStore("jianSms", true);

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

	public final void loadSms()
	{
		try
		{
			this.store = RecordStore.openRecordStore("jianSms", true);

			if (this.store.getNumRecords() != 0)
			{
				ByteArrayInputStream bis = new ByteArrayInputStream(
						this.store.getRecord(1));
				DataInputStream dis = new DataInputStream(bis);
				
				int i;
				for (i = 0; i < state.profile.nameBytes.length; i++)
				{
					state.profile.nameBytes[i] = dis.readByte();
				}

				state.profile.version = dis.readInt();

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

	public final void saveGame(int slot)
	{
		try
		{
			state.saveSlot = slot;

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			
			dos.writeInt(state.saveSlot);

			int i;
			for (i = 0; i < state.itemStates.length; i++)
			{
				dos.writeInt(state.itemStates[i][1]);
			}

			dos.writeInt(state.gold);
			dos.writeInt(state.score);
			dos.writeInt(state.progress.stage);
			dos.writeInt(state.progress.subStage);

			for (i = 0; i < state.progress.entries.length; i++)
			{
				dos.writeShort(state.progress.entries[i][1]);
			}

			dos.writeInt(state.progress.counter);
			dos.writeByte(state.turn);
			dos.writeInt(state.player.maxHp);
			dos.writeInt(state.health);
			dos.writeInt(state.energy);
			dos.writeInt(state.stamina);
			
			for (i = 0; i < 3; i++)
			{
				dos.writeInt(state.levels[i]);
			}

			for (i = 0; i < 3; i++)
			{
				dos.writeInt(state.levelFlags[i]);
			}

			for (i = 0; i < 3; i++)
			{
				int j;
				for (j = 0; j < 6; j++)
				{
					dos.writeShort(state.grid[i][j]);
				}
			}

			for (i = 0; i < 3; i++)
			{
				int j;
				for (j = 0; j < 7; j++)
				{
					dos.writeInt(state.slots[i][j]);
				}
			}

			for (i = 0; i < state.flags.length; i++)
			{
				dos.writeByte(state.flags[i]);
			}

			dos.writeInt(state.timer);
			dos.writeInt(state.lives);
			dos.writeInt(state.extra);
			dos.writeBoolean(state.progress.done);
			dos.writeInt(state.progress.total);
			
			for (i = 0; i < state.board.tiles.length; i++)
			{
				dos.writeByte(state.board.tiles[i]);
			}

			for (i = 0; i < state.rewards.length; i++)
			{
				dos.writeInt(state.rewards[i]);
			}

			for (i = 0; i < 3; i++)
			{
				dos.writeByte(state.unlocks[i]);
			}

			for (i = 0; i < state.journal.entries.length; i++)
			{
				dos.writeByte(state.journal.entries[i]);
			}

			dos.writeInt(state.bonus);
			
			for (i = 0; i < state.board.counts.length; i++)
			{
				dos.writeInt(state.board.counts[i]);
			}

			for (i = 0; i < state.board.marks.length; i++)
			{
				dos.writeInt(state.board.marks[i]);
			}

			dos.writeInt(state.checksum);
			for (i = 0; i < 3; i++)
			{
				int j;
				for (j = 0; j < 6; j++)
				{
					dos.writeInt(state.targets[i][j]);
				}
			}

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
