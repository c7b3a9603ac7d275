/*
 * Wraps one GATT operation on an AnyMoteConnection's gatt as a Runnable whose integer type selects
 * the operation in execute(): 0 and 1 turn notifications on or off, 2 writes, 3 reads, 4
 * disconnects, 5 reads RSSI and 6 discovers services, matching the names in toString. run() first
 * calls connection.acquireWrite(this), then executes a write on the calling thread and posts every
 * other type to connection.handler. equals and compareTo treat two commands as the same only when
 * their type and their characteristic reference both match.
 */
package com.welvivio.anymotesdk.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.welvivio.anymotesdk.util.Logger;

/**
 * A command executed against the GATT of an {@link AnyMoteConnection}.
 * 
 */
public class BleCommand implements Comparable, Runnable {

	private final int type;
	private final BluetoothGattCharacteristic characteristic;
	private AnyMoteConnection connection;

	public BleCommand(AnyMoteConnection connection, int type, BluetoothGattCharacteristic characteristic) {
		this.type = type;
		this.characteristic = characteristic;
		this.connection = connection;
	}

	/**
	 * Returns without effect when the connection has no gatt; any exception from the GATT calls is
	 * printed and swallowed, so run() gets no sign that a command failed.
	 */
	private void execute() {
		try {
			if (connection.gatt == null)
				return;


			switch (type) {
				case 0:
					// With at least one descriptor, the local notification flag is set and the
					// first descriptor receives the enable value; without one, the characteristic
					// itself is written with a single byte and no response.
					if (characteristic.getDescriptors().size() > 0) {
						connection.gatt.setCharacteristicNotification(characteristic, true);
						BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						connection.gatt.writeDescriptor(descriptor);
					}
					else {
						connection.gatt.setCharacteristicNotification(characteristic, true);
						characteristic.setValue(new byte[] {0x04});
						characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						connection.gatt.writeCharacteristic(characteristic);
					}
					break;
				case 1:
					// Mirrors case 0 with the disable value; the no-descriptor path writes the
					// same single byte as enabling and differs only in the local notification
					// flag.
					if (characteristic.getDescriptors().size() > 0) {
						connection.gatt.setCharacteristicNotification(characteristic, false);
						BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
						descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
						connection.gatt.writeDescriptor(descriptor);
					}
					else {
						connection.gatt.setCharacteristicNotification(characteristic, false);
						characteristic.setValue(new byte[] {0x04});
						characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						connection.gatt.writeCharacteristic(characteristic);
					}

					break;
				case 2:
					// The boolean tells only whether the write was started, and it is logged at
					// error level whatever its value.
					boolean r = connection.gatt.writeCharacteristic(characteristic);
					Logger.error("AnyMote BleCommand", "write char result: "+r);
					break;
				case 3:
					connection.gatt.readCharacteristic(characteristic);
					break;
				case 4:
					if (connection.gatt != null)
						connection.gatt.disconnect();
					break;
				case 5:
					if (connection.gatt != null)
						connection.gatt.readRemoteRssi();
					break;
				case 6:
					connection.gatt.discoverServices();
					break;
				default:
					break;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param command the command to compare with
	 * @return 0 if <code>this</code> and <code>command</code> are equal,
	 *         otherwise -1 or 1 ordered by type
	 */
	public int compareCommands(BleCommand command) {
		if (characteristic == command.characteristic && type == command.type) {
			return 0;
		}
		else {
			// Equal types with different characteristic objects reach this branch and return 1.
			return type < command.type ? -1 : 1;
		}

	}

	@Override
	public int compareTo(Object another) {
		return compareCommands((BleCommand) another);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof BleCommand)) {
			return false;
		}
		return characteristic == ((BleCommand) o).characteristic && type == ((BleCommand) o).type;
	}

	@Override
	public void run() {
		try {
			// If acquireWrite is interrupted, the exception is printed and the command is not
			// executed.
			connection.acquireWrite(this);
			// Writes run synchronously on the calling thread; every other type is posted to the
			// connection's handler and executes later there.
			if (type == 2)
				execute();
			else {
				connection.handler.post(new Runnable() {
					@Override
					public void run() {
						execute();

					}
				});
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


	@Override
	public String toString() {
		// type must be in 0..7 or the array index throws; index 7 has no case in execute, so such
		// a command does nothing.
		String[] names = {"NOTIF_ENABLE", "NOTIF_DISABLE", "WRITE", "READ", "DISCONNECT", "UPDATE_RSSI", "DISCOVER_SERVICES", "SCAN"};
		return "{"+names[type]+"}";
	}
}
