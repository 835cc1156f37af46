package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * The connection of an online match between two phones over a MIDP socket. The host listens on
 * the port of the address setting and picks the map and the random seed; the other phone joins at
 * that address. Each phone sends its own turn: the current unit every frame, its shots, and the
 * whole battle once the turn has passed; the other phone plays them for that side.
 */
public final class Link implements Runnable {
	static final byte MATCH = 'M';
	static final byte UNIT = 'U';
	static final byte FIRE = 'F';
	static final byte STATE = 'S';
	/** Ints in the head of a STATE message, before the battle's rows. */
	static final int HEAD = 6;
	/** Unit slots a frame's message carries: position, facing, frame, health, state, weapon. */
	static final int[] UNIT_SLOTS = {0, 1, 2, 3, 4, 9, 11, 13};

	/** host:port of the other phone, from the MIDlet's Online-Address property. */
	static String address;
	final boolean host;
	private StreamConnection connection;
	private ServerSocketConnection server;
	private DataOutputStream out;
	private final Vector received = new Vector();
	volatile boolean open;
	volatile boolean closed;
	/** The match the host picked: seed and map layout; the layout is set once both are known. */
	long seed;
	volatile int layout = -1;
	private int lastSide = -1;
	/** The other phone's turns seen to pass here, and their battles taken from it. */
	private int turnsPassed;
	private int statesTaken;
	private final Vector states = new Vector();

	Link(boolean host) {
		this.host = host;
		new Thread(this).start();
	}

	/** Connects, then reads messages until the connection ends. */
	public void run() {
		try {
			String port = address.substring(address.lastIndexOf(':') + 1);
			if (host) {
				server = (ServerSocketConnection) Connector.open("socket://:" + port);
				connection = server.acceptAndOpen();
			} else {
				connection = (StreamConnection) Connector.open("socket://" + address);
			}
			// Each message leaves at once, not held back until the last one is acknowledged.
			((SocketConnection) connection).setSocketOption(SocketConnection.DELAY, 0);
			out = connection.openDataOutputStream();
			open = true;
			if (host) {
				long picked = System.currentTimeMillis();
				synchronized (this) {
					out.writeByte(MATCH);
					out.writeLong(picked);
					out.writeInt((int) (picked >>> 4 & 7));
					out.flush();
				}
				seed = picked;
				layout = (int) (picked >>> 4 & 7);
			}
			DataInputStream in = connection.openDataInputStream();
			while (true) {
				byte type = in.readByte();
				if (type == MATCH) {
					seed = in.readLong();
					layout = in.readInt();
					continue;
				}
				int[] message = new int[in.readInt()];
				for (int i = 0; i < message.length; i++) {
					message[i] = in.readInt();
				}
				received.addElement(new Object[] {new Byte(type), message});
			}
		} catch (Exception e) {
			// No connection, or no address set: the match cannot start, or it ends.
			e.printStackTrace();
			close();
		}
	}

	private synchronized void send(byte type, int[] message) {
		if (!open) {
			return;
		}
		try {
			// A message is written whole, in one piece.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			data.writeByte(type);
			data.writeInt(message.length);
			for (int i = 0; i < message.length; i++) {
				data.writeInt(message[i]);
			}
			out.write(bytes.toByteArray());
			out.flush();
		} catch (IOException e) {
			close();
		}
	}

	void close() {
		open = false;
		closed = true;
		try {
			if (connection != null) {
				connection.close();
			}
			if (server != null) {
				server.close();
			}
		} catch (IOException e) {
		}
	}

	/** This phone's shot, for the other phone to fire the same. */
	void sendFire(int weapon, int x, int y, int angle, int power) {
		send(FIRE, new int[] {weapon, x, y, angle, power, Hero.targetY});
	}

	/**
	 * Once a frame in a match: sends this phone's current unit on its turn, and the whole battle
	 * when its turn has passed; plays what the other phone sent. The other phone's battle at the
	 * end of its turn is taken once that turn has passed here too.
	 */
	void update() {
		Battle battle = Game.battle;
		int local = host ? 0 : 1;
		if (lastSide >= 0 && lastSide != battle.curSide) {
			if (lastSide == local) {
				sendState();
			} else {
				turnsPassed++;
			}
		}
		lastSide = battle.curSide;
		// Not while this phone waits for the battle it is to start its turn from: its unit is
		// not yet the one the other phone left.
		if (!Hero.isRemoteTurn() && !waiting()) {
			int[] unit = battle.units[battle.curSide][battle.curUnit & 15];
			int[] message = new int[UNIT_SLOTS.length + 2];
			message[0] = battle.curSide;
			message[1] = battle.curUnit;
			for (int i = 0; i < UNIT_SLOTS.length; i++) {
				message[i + 2] = unit[UNIT_SLOTS[i]];
			}
			send(UNIT, message);
		}
		while (!received.isEmpty()) {
			Object[] entry = (Object[]) received.elementAt(0);
			received.removeElementAt(0);
			byte type = ((Byte) entry[0]).byteValue();
			if (type == STATE) {
				states.addElement(entry[1]);
			} else {
				play(type, (int[]) entry[1]);
			}
		}
		while (turnsPassed > statesTaken && !states.isEmpty()) {
			play(STATE, (int[]) states.elementAt(0));
			states.removeElementAt(0);
			statesTaken++;
			lastSide = battle.curSide;
		}
	}

	/** True while this phone waits for the battle of a turn the other phone played. */
	boolean waiting() {
		return open && turnsPassed > statesTaken;
	}

	/**
	 * The battle at the end of this phone's turn, which the other phone takes whole: the head
	 * (current side and unit, wind, the sides' done flags, a fresh random seed both phones go on
	 * from), then the rows.
	 */
	private void sendState() {
		Battle battle = Game.battle;
		Vector rows = rows();
		int length = HEAD;
		for (int i = 0; i < rows.size(); i++) {
			length += ((int[]) rows.elementAt(i)).length;
		}
		int[] message = new int[length];
		message[0] = battle.curSide;
		message[1] = battle.curUnit;
		message[2] = Game.view.tilt;
		message[3] = battle.sideDone[0] ? 1 : 0;
		message[4] = battle.sideDone[1] ? 1 : 0;
		message[5] = Game.rng.nextInt();
		for (int i = 0, at = HEAD; i < rows.size(); i++) {
			int[] row = (int[]) rows.elementAt(i);
			System.arraycopy(row, 0, message, at, row.length);
			at += row.length;
		}
		send(STATE, message);
		Game.rng.setSeed(message[5]);
	}

	/**
	 * The rows of a battle's message, in order: the two sides' units, the map objects and their
	 * counts by kind, and the terrain: each column's top, the cells' states and their pixel masks.
	 */
	private static Vector rows() {
		Vector rows = new Vector();
		for (int i = 0; i < 8; i++) {
			rows.addElement(Game.battle.units[i >> 2][i & 3]);
		}
		for (int i = 0; i < Game.units.objects.length; i++) {
			rows.addElement(Game.units.objects[i]);
		}
		for (int i = 0; i < Game.units.stats.length; i++) {
			rows.addElement(Game.units.stats[i]);
		}
		rows.addElement(GameView.heightMap);
		for (int x = 0; x < 16; x++) {
			rows.addElement(GameView.tab[1][x]);
			for (int y = 0; y < 8; y++) {
				rows.addElement(GameView.pixelMask[x][y]);
			}
		}
		return rows;
	}

	private void play(byte type, int[] message) {
		Battle battle = Game.battle;
		switch (type) {
		case UNIT:
			// A frame that shows the unit dead (no health in message[6]) is not taken: this phone
			// plays the death itself (the fall into the water, the last blast), which ends the turn.
			if (Hero.isRemoteTurn() && message[0] == battle.curSide && message[1] == battle.curUnit && message[6] > 0) {
				int[] unit = battle.units[message[0]][message[1] & 15];
				for (int i = 0; i < UNIT_SLOTS.length; i++) {
					unit[UNIT_SLOTS[i]] = message[i + 2];
				}
				Game.weapons.chosenWeapon = unit[11];
				Hero.weaponSynced = true;
			}
			break;
		case FIRE:
			if (Hero.isRemoteTurn()) {
				Hero.targetY = message[5];
				Game.weapons.fire(message[0], message[1], message[2], message[3], message[4]);
			}
			break;
		case STATE:
			battle.curSide = message[0];
			battle.curUnit = message[1];
			Game.view.setTilt(message[2]);
			battle.sideDone[0] = message[3] == 1;
			battle.sideDone[1] = message[4] == 1;
			Game.rng.setSeed(message[5]);
			Vector rows = rows();
			for (int i = 0, at = HEAD; i < rows.size(); i++) {
				int[] row = (int[]) rows.elementAt(i);
				System.arraycopy(message, at, row, 0, row.length);
				at += row.length;
			}
			// The cells' cached images were this phone's: each cell is built anew when next drawn.
			for (int x = 0; x < 16; x++) {
				for (int y = 0; y < 8; y++) {
					GameView.tab[1][x][y] &= 0xffff;
				}
			}
			break;
		default:
			break;
		}
	}
}
