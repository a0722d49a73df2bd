package stubs;

import java.util.Arrays;

/**
 * Stands in for a Notifier fire panel on its Modbus interface (unit 1, holding registers, the map
 * NOTIFIER reads): fire and tech status (0, 1), faults (2-30), LIBs (31-42), loops (0x2A + loop, bit 0
 * present), LCD 1 (0x3B), annunciator 1 of group 1 (75), zones (400 + zone), and per loop L device N
 * the sensor status, analog and type (900, 2900, 4900 + 100L + N) and the module status, analog and
 * type (9900, 11900, 13900 + 100L + N). Devices are given as L.N:TYPE (hex; 0x30 and up is a module).
 * A register write is a command and the register keeps the panel's state: 1 silences (an alarm
 * becomes silenced), 2 resets (clears the alarms, on register 0 also those of zones, sensors and
 * modules); on a zone 0 disables and 1 enables; on a sensor or module 0 disables and 1 enables; on a
 * module 2 turns the output on and 3 off. Fire status bit 0x01 (exclusions) follows what is disabled.
 *
 * java -cp raldabex.jar stubs.NotifierPanel tcp PORT | rtu /dev/pts/N [L.N:TYPE ...]
 */
public class NotifierPanel extends ModbusDevice {
	// the panel's state; a write stores the command in the register, which then gets this back
	private final int[] state = new int[SIZE];

	public static void main(String[] args) throws Exception {
		NotifierPanel p = new NotifierPanel(Arrays.copyOfRange(args, 2, args.length));
		if (args[0].equals("tcp"))
			p.startTCP(Integer.parseInt(args[1]));
		else
			p.startRTU(args[1]);
		Thread.currentThread().join();
	}

	public NotifierPanel(String... devices) {
		set(0x3B, 1);
		set(75, 1);
		for (String s : devices) {
			String[] d = s.split("[.:]");
			int l = Integer.parseInt(d[0]), n = Integer.parseInt(d[1]), t = Integer.parseInt(d[2], 16);
			set(0x2A + l, 1);
			set((t < 0x30 ? 4900 : 13900) + 100 * l + n, t);
		}
	}

	/**
	 * What the panel holds at a register (as the panel itself changes it: alarms, faults, values).
	 */
	public synchronized void set(int address, int value) {
		state[address] = value;
		holdingRegisters(1)[address] = value;
	}

	protected void written(int unit, int a, int v) {
		if (unit != 1)
			return;
		int s = state[a];
		if (a <= 1) {
			if (v == 1 && (s & 0x08) != 0)
				s |= 0x10;
			if (v == 2)
				s &= ~0x18;
			for (int i = 1; v == 2 && a == 0 && i < 1700; i++) {
				if (i <= 150)
					set(400 + i, state[400 + i] & ~0x04);
				set(900 + i, state[900 + i] & ~0xB0);
				set(9900 + i, state[9900 + i] & ~0x80);
			}
		} else if (a > 400 && a <= 550)
			s = (v == 0) ? s | 0x01 : s & ~0x01;
		else if (a > 1000 && a < 2600 || a > 10000 && a < 11600)
			s = (v == 0) ? s | 0x02 : (v == 1) ? s & ~0x02 : (v == 2) ? s | 0x10 : s & ~0x10;
		set(a, s);
		boolean x = false;
		for (int i = 1; i < 1700; i++)
			x |= (i <= 150 && (state[400 + i] & 0x01) != 0) || ((state[900 + i] | state[9900 + i]) & 0x02) != 0;
		set(0, x ? state[0] | 0x01 : state[0] & ~0x01);
	}
}
