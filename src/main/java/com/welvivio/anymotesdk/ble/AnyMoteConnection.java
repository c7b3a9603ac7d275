package com.welvivio.anymotesdk.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.RecordingListener;
import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.ConnectionListener;
import com.welvivio.anymotesdk.ble.model.Packet;
import com.welvivio.anymotesdk.wifi.Discovery;
import com.welvivio.anymotesdk.util.Logger;
import com.welvivio.anymotesdk.util.NetUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @name AnyMoteConnection
 * @description Used to manage a bluetooth GATT connection and interact with an AnyMote device
 */
@TargetApi(18)
public class AnyMoteConnection extends BluetoothGattCallback {
  static String TAG = "AnyMote Connection";

  Handler handler;
  BluetoothGatt gatt;

  private RecordingListener recordListener;
  private BluetoothGattCharacteristic commandChar,
      renameChar,
      authChar,
      batteryChar,
      firmwareChar,
      hardwareChar,
      notifyChar,
      extraChar;
  private ReadListener batteryListener,
      firmwareListener,
      hardwareListener,
      dataListener,
      commandReadListener;

  private ArrayList<Byte> receivedBytes;
  private long lastReceiveTime = 0;
  private int retryCount = 0;

  private BluetoothDevice device;
  private BleManager host;
  private BleCommandCallback callback;
  private List<BluetoothGattService> cachedServices;
  private String name;
  private String firmwareVersion = null;
  private String hardwareVersion = null;

  public ArrayList<Packet> packetQueue = new ArrayList<Packet>();

  private final Semaphore writeSemaphore;
  private ArrayList<Runnable> runners = new ArrayList<Runnable>();

  private ThreadPoolExecutor executor;

  private boolean recording = false;
  private boolean published = false;
  private boolean connected = false;
  private boolean authorized = false;

  /**
   * Integer.MAX_VALUE matches no BluetoothProfile state, so a disconnect reported before any
   * connecting or connected state is ignored.
   */
  private int lastState = Integer.MAX_VALUE;

  /**
   * @name Constructor
   * @description Initializes anymote connection
   * @param manager
   * @param device
   */
  public AnyMoteConnection(BleManager manager, BluetoothDevice device) {
    receivedBytes = new ArrayList<Byte>();
    // With one permit, at most one GATT operation is outstanding. Each completion callback below
    // (read, write, descriptor write, RSSI, services discovered) releases it, and a disconnect
    // releases a held permit because no completion will follow.
    writeSemaphore = new Semaphore(1);
    cachedServices = null;
    host = manager;
    this.device = device;
    handler = manager.getHandler();
    // A single worker runs one BleCommand at a time. The PriorityBlockingQueue has no comparator,
    // so queued BleCommand objects must be Comparable to one another, and the queue is unbounded.
    executor =
        new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>());
  }

  /**
   * @name packBytes
   * @description Combines a 7-bit high byte and a low byte into one value
   * @param d1
   * @param d2
   * @return int
   */
  private static final int packBytes(byte d1, byte d2) {
    return (d1 * 128 + d2);
  }

  /**
   * @name encodeValue
   * @description Used for encoding values for BLE->IR Hub communication
   * @param d - the value to encode
   * @return byte[]
   */
  private final static byte[] encodeValue(int d) {
    // Splits the value into two 7-bit halves, so only values below 16384 come back unchanged. For
    // example, 1000 gives {7, 104}, since 1000 >> 7 = 7 and 1000 & 0x7f = 104.
    int d1 = (d >> 7 & 0x7f);
    int d2 = (d & 0x7f);

    return new byte[] { (byte) d1, (byte) d2 };
  }

  /**
   * @name buildPackets
   * @description Encodes pulse pattern into packets of up to 20 bytes and adds them to the packet queue
   * @param frequency
   * @param pulsePattern
   * @param repeatCount
   */
  private synchronized Packet buildPackets(int frequency, int[] pulsePattern,
      int repeatCount) {
    float freqF = (1000f / frequency);
    // A zero frequency throws ArithmeticException in this integer division. 38000 gives 152, which
    // is stored as byte -104.
    byte freqByte = (byte) (frequency / 250);

    long dataDuration = 0;
    Packet p = null;

    ArrayList<Byte> bytesList = new ArrayList<Byte>();

    bytesList.add(new Byte((byte) 1));
    bytesList.add(freqByte);

    for (int i = 0; i <= pulsePattern.length - 1; i++) {
      byte[] data = encodeValue(pulsePattern[i]);
      byte x = data[0];
      byte y = data[1];

      // a zero low byte is sent as 1
      if (y == 0) {
        // Keeps zero free for the end marker. For example, 128 encodes as {1, 0}, goes out as -1,
        // 1 and is read back as 129.
        y = 1;
      }

      /**
       * Values below 128 take a single byte; larger ones are sent as the
       * negated high byte followed by the low byte.
       **/
      if (x == 0) {
        bytesList.add(y);
      } else {
        // For example, 1000 goes out as -7, 104, and the receiver's packBytes(7, 104) = 7 * 128 +
        // 104 restores 1000.
        bytesList.add((byte) (x * -1));
        bytesList.add(y);
        // Only two-byte values add to the duration, each as value * 1000 / frequency. For example,
        // 1000 at 38000 Hz adds 26.
        dataDuration += (long) (pulsePattern[i] * freqF);
      }
    }
    // Every pattern ends with a zero and then the repeat count. onCharacteristicChanged ends a
    // recording on the same layout: a zero as the second-to-last byte.
    bytesList.add((byte) (0));
    bytesList.add((byte) repeatCount);
    ArrayList<Packet> packetList = new ArrayList<Packet>();

    byte[] value = null;
    int byteCounter = 0;
    while (byteCounter < bytesList.size()) {
      ArrayList<Byte> buffer = new ArrayList<Byte>();
      // Each packet holds at most 20 bytes, so a 45-byte list goes out as packets of 20, 20 and 5
      // bytes.
      while (buffer.size() < 20 && byteCounter < bytesList.size()) {
        buffer.add(bytesList.get(byteCounter));
        byteCounter++;
      }

      value = new byte[buffer.size()];
      for (int i = 0; i < buffer.size(); i++) {
        value[i] = buffer.get(i).byteValue();
      }

      p = new Packet(value);
      // Every packet carries the whole pattern's duration times max(1, repeatCount), not its own
      // share.
      p.duration = dataDuration * Math.max(1, repeatCount);
      packetList.add(p);
    }

    if (packetList.size() > 0) {
      Packet lastPacket = packetList.get(packetList.size() - 1);
      /**
       * If the last packet starts with a zero byte, the pattern is padded and
       * the packets are built again.
       */
      if (lastPacket.data.length > 0 && lastPacket.data[0] == 0) {
        // The trailing zero marker would otherwise open the last packet on its own, as when a
        // 22-byte list splits into 20 bytes plus [0, repeatCount]. The final pulse is overwritten
        // with 5000, and 4 and 3200 are appended. 5000 and 3200 take two bytes each and 4 takes
        // one, so the list grows by 3 or 4 bytes (22 becomes 25 or 26) and the recursive call does
        // not pad again.
        int[] extendedPattern =
            Arrays.copyOf(pulsePattern, pulsePattern.length + 2);
        extendedPattern[pulsePattern.length - 1] = 5000;
        extendedPattern[pulsePattern.length] = 4;
        extendedPattern[pulsePattern.length + 1] = 3200;

        return buildPackets(frequency, extendedPattern, repeatCount);
      } else {
        // Packets are queued only on the pass that needs no padding, so a padded pattern is not
        // queued twice.
        for (Packet buildPacket : packetList) {
          packetQueue.add(buildPacket);
        }

        return p;
      }
    } else {
      return p;
    }
  }

  /**
   * @name queueWrite
   * @param characteristic
   * @description Queues a characteristic to be written to the connected device via bluetooth (gatt)
   */
  private void queueWrite(BluetoothGattCharacteristic characteristic) {
    executor.execute(new BleCommand(this, 2,
        characteristic));
  }

  /**
   * @name queueRead
   * @param characteristic
   * @description Queues a characteristic to be read from the connected device via bluetooth (gatt)
   */
  private void queueRead(BluetoothGattCharacteristic characteristic) {
    executor.execute(new BleCommand(this, 3,
        characteristic));
  }

  /**
   * @name containsZero
   * @param bytes
   * @return whether or not the byte array provided contains a zero
   */
  private boolean containsZero(byte[] bytes) {
    for (byte b : bytes) {
      if (b == 0x00) {
        return true;
      }
    }
    return false;
  }

  /**
   * @name sendPattern
   * @description Transmits the pulse pattern with the given frequency and repeat count; the callback's onComplete() is called once the packet queue is empty
   * @param frequency
   * @param pulsePattern
   * @param repeatCount
   * @param callback
   */
  public synchronized void sendPattern(int frequency, int[] pulsePattern,
      int repeatCount, BleCommandCallback callback) {
    // The callback field is shared, so a second sendPattern before the queue drains replaces the
    // first caller's callback.
    this.callback = callback;
    // This is checked before building. A non-empty queue means a write chain is already draining
    // in onCharacteristicWrite and will pick up these packets, so only an idle queue needs its
    // first packet written here.
    boolean isEmpty = packetQueue.isEmpty();

    buildPackets(frequency, pulsePattern, repeatCount);

    String pattern = "";
    for (int p : pulsePattern) {
      pattern += p + ",";
    }
    Logger.error(TAG, "sending " + repeatCount + "x ir code frequency: "
        + frequency + ", pattern: " + pattern);
    if (isEmpty) {
      Packet p = packetQueue.get(0);
      packetQueue.remove(0);
      writeCommand(p.data);
    }
  }

  /**
   * @name writeBytes
   * @description writes the given byte array to the given characteristic
   * @param characteristic
   * @param bytes
   */
  public synchronized void writeBytes(BluetoothGattCharacteristic characteristic, byte[] bytes) {
    // A null characteristic, for example before services are discovered, drops the write without
    // any error.
    if (characteristic == null) {
      return;
    }

    String out = "";
    for (byte b : bytes) {
      out = out + b + ",";
    }
    Logger.error(TAG,
        "sending BLE packet to " + characteristic.getUuid() + ": " + out);

    characteristic.setValue(bytes);
    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

    queueWrite(characteristic);
  }

  /**
   * @name acquireWrite
   * @description Used to acquire the writeSemaphore when a BleCommand is being performed
   * @param command
   * @throws InterruptedException
   */
  public void acquireWrite(BleCommand command) throws InterruptedException {
    writeSemaphore.acquire();
    Logger.error("#semaphore", "acquired " + command);
  }

  /**
   * @name startRecording
   * @description Starts recording an infrared pattern; the listener gets the recorded pattern, or a timeout after 60 seconds
   * @param listener
   */
  public synchronized void startRecording(final RecordingListener listener) {
    recordListener = listener;
    recording = true;
    executor.execute(new BleCommand(this, 0,
        commandChar));

    Logger.error(TAG, "requested start of pattern recording");

    // On timeout, recording is stopped on the device first, and then onRecordTimeout is reported
    // to the listener passed here.
    recordTimeout = new Runnable() {
      @Override
      public void run() {
        recording = false;
        cancelRecording();
        listener.onRecordTimeout();
      }
    };
    // Both cancelRecording and a delivered recording remove this timeout.
    handler.postDelayed(recordTimeout, 60 * 1000);
  }

  /**
   * @name addRunner
   * @param runner
   * @description Adds a runnable to the array list to be run upon a bluetooth connection to an anymote
   */
  public void addRunner(Runnable runner) {
    if (runners == null) {
      runners = new ArrayList<Runnable>();
    }
    runners.add(runner);
  }

  private Runnable recordTimeout, queueTimeout = null;

  /**
   * @name releaseWrite
   * @description Releases the writeSemaphore once a Bluetooth GATT operation has completed
   * @param keyword
   */
  public void releaseWrite(String keyword) {
    writeSemaphore.release();
    Logger.error("#semaphore", "released " + keyword);
  }

  /**
   * @name writeCommand
   * @description Writes a standard BLE Command to the remote device (with byte array value)
   * @param bytes
   */
  public synchronized void writeCommand(byte[] bytes) {
    writeBytes(commandChar, bytes);
  }

  /**
   * @name disconnect
   * @description Disconnects from the AnyMote, clears out references
   */
  void disconnect() {
    try {
      // A null gatt throws here and is caught, so the cleanup below still runs.
      gatt.disconnect();

      // Close is delayed 200 ms after disconnect and is skipped if gatt was cleared in the
      // meantime.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (gatt != null) {
            Logger.warning("#close ", "connection delayed 133");
            gatt.close();
          }
        }
      }, 200);
    } catch (Exception e) {
      e.printStackTrace();
    }
    host.removeConnection(device.getAddress());

    Logger.error(TAG, "closed connection to anymote " + device.getName());
    Discovery.getInstance(host.getService()).removeDevice(
        getDeviceInfo());
    notifyListeners(false);
    published = false;
  }

  /**
   * @name getDeviceInfo
   * @description Builds a description of the remote device from its address and name
   * @return deviceInfo
   */
  public AnyMoteDevice getDeviceInfo() {
    AnyMoteDevice info = new AnyMoteDevice();

    info.setAddress(device.getAddress());
    info.setContext(host.getService());
    info.setName(device.getName());

    return info;
  }

  /**
   * @name getName
   * @description Retrieves the name of the remote device
   * @return deviceName
   */
  public String getName() {
    if (name == null) {
      name = device.getName();
    }
    return name;
  }

  /**
   * @name cancelRecording
   * @description Writes a standard BLE Command (5) to the remote device to stop infrared recording
   */
  public synchronized void cancelRecording() {
    if (!recording) {
      Logger.error(TAG,
          "requested record cancel while recording wasn't running");
    }
    byte[] value = new byte[] { 5 };

    writeCommand(value);

    recording = false;
    if (recordTimeout != null) {
      try {
        handler.removeCallbacks(recordTimeout);
      } catch (Exception e) {
      }
    }
  }

  /**
   * @name onCharacteristicChanged
   * @description Received from the GATT callback (inherited method), this method is called when a device characteristic changes, dependant upon current read/write command operations on the BLE interface
   * @param gatt
   * @param characteristic
   */
  @Override
  public synchronized void onCharacteristicChanged(BluetoothGatt gatt,
      BluetoothGattCharacteristic characteristic) {
    if (characteristic.getUuid().equals(commandChar.getUuid())) {

      // Notifications more than 5 s apart are treated as a new recording, and the buffer restarts.
      if ((System.currentTimeMillis() - lastReceiveTime) > 5000) {
        receivedBytes.clear();
      }
      lastReceiveTime = System.currentTimeMillis();

      byte[] values = characteristic.getValue();
      String out = "";
      for (byte b : values) {
        out = out + b + ",";
        receivedBytes.add(b);
      }

      Logger.error(TAG, "received from anymote: " + out);

      // a zero as the second-to-last byte ends a recorded pattern
      int bytesReceived = receivedBytes.size();
      if (bytesReceived > 1
          && (receivedBytes.get(bytesReceived - 2).byteValue() == 0)
          && recordListener != null) {
        // we can parse the result into a frequency and pattern
        int[] patternArray = new int[bytesReceived];
        // Reverses the signed cast made in buildPackets. 38000 / 250 = 152 is sent as byte -104,
        // and (256 + -104) * 250 gives back 38000.
        final int frequency = (256 + receivedBytes.get(0).byteValue()) * 250;

        // Byte 0 holds the frequency. Slot 0, the slot skipped by each two-byte value and the
        // terminator's slot stay zero and are dropped below, so a zero pulse cannot be reported.
        // The byte after the terminator is parsed like any other and kept when nonzero.
        int pos = 1;
        while (pos < patternArray.length) {
          byte currByte = receivedBytes.get(pos).byteValue();
          int currItem;

          // A negative byte starts a two-byte value. For example, -7, 104 gives packBytes(7, 104)
          // = 1000, and pos skips the low byte.
          if (currByte < 0) {
            currByte = (byte) (currByte * -1);

            currItem = packBytes(currByte, receivedBytes.get(pos + 1));

            pos = pos + 1;
          } else {
            currItem = (int) currByte;
          }

          patternArray[pos] = currItem;
          pos++;
        }

        ArrayList<Integer> finalPatterns = new ArrayList<Integer>();
        for (int p : patternArray) {
          if (p != 0) {
            finalPatterns.add(p);
          }
        }

        final int[] pattern = new int[finalPatterns.size()];
        for (int i = 0; i < pattern.length; i++) {
          pattern[i] = finalPatterns.get(i).intValue();
        }

        if (recordTimeout != null) {
          handler.removeCallbacks(recordTimeout);
        }

        recording = false;

        String pstr = "";
        for (int p : pattern) {
          pstr += p + ",";
        }

        Logger.error(TAG, "delivering command, frequency: " + frequency
            + ", pattern:" + pstr);

        // The listener is called on the handler thread rather than the Bluetooth callback thread.
        handler.post(new Runnable() {
          @Override
          public void run() {
            recordListener.onRecorded(frequency, pattern);
          }
        });
      }
    }

    /* do our data listener if exists */
    if (notifyChar != null) {
      if (notifyChar.getUuid().equals(characteristic.getUuid())) {

        if (dataListener != null) {
          dataListener.onRead(characteristic.getValue());
        }
      }
    }

    super.onCharacteristicChanged(gatt, characteristic);
  }

  /**
   * @name onCharacteristicRead
   * @description (INHERITED) Called on read of a BLE characteristic from the GATT connection
   * @param gatt
   * @param characteristic
   * @param status
   */
  @Override
  public synchronized void onCharacteristicRead(BluetoothGatt gatt,
      BluetoothGattCharacteristic characteristic, int status) {
    // Released before parsing so the next queued command can start. This happens for every read,
    // whatever its status.
    releaseWrite("char read");

    // if we read the firmware version...
    if (firmwareChar != null
        && firmwareChar.getUuid().equals(characteristic.getUuid())) {
      try {
        firmwareVersion = firmwareChar.getStringValue(0);
      } catch (Exception e) {

      }

      // trigger our listener if it's set
      if (firmwareListener != null) {
        Logger.error(TAG, "Called firmware version load listener");
        firmwareListener.onRead(firmwareVersion);
        // Version and battery listeners are one-shot and are cleared after the first matching
        // read.
        firmwareListener = null;
      }
      Logger.error(TAG, "found firmware char, value is: " + firmwareVersion);
    }

    // if we read the hardware version...
    if (hardwareChar != null
        && hardwareChar.getUuid().equals(characteristic.getUuid())) {
      try {
        hardwareVersion = hardwareChar.getStringValue(0);
      } catch (Exception e) {

      }

      // trigger our listener if it's set
      if (hardwareListener != null) {
        Logger.error(TAG, "Called hardware version load listener");
        hardwareListener.onRead(hardwareVersion);
        hardwareListener = null;
      }
      Logger.error(TAG, "found hardware char, value is: " + hardwareVersion);
    }

    // if we read the battery level...
    if (batteryChar != null
        && batteryChar.getUuid().equals(characteristic.getUuid())) {
      Logger.error(TAG, "step 1");
      if (batteryListener != null) {
        Logger.error(TAG, "Calling battery level load listener");
        // The level is read as a signed 8-bit value at offset 0.
        batteryListener.onRead(batteryChar.getIntValue(
            BluetoothGattCharacteristic.FORMAT_SINT8, 0)
            .intValue());
        Logger.error(TAG, "Called battery level load listener");
        batteryListener = null;
      }
    }

    // if we read the auth char
    if (characteristic.getUuid().equals(authChar.getUuid())) {
      byte[] response = characteristic.getValue();
      Logger.error(TAG,
          "RETURNED AUTH (" + status + "): "
              + NetUtil.arrayToString(response));

      // Authorization needs at least 3 bytes with byte 1 equal to 1. Any other reply, including a
      // shorter one, disconnects.
      if (response.length >= 3 && (int) response[1] == 1) {
        authorized = true;
        completeConnection();
      } else {
        // disconnect from device, authorization failure
        rejectUnauthorized();
      }
    }

    if (characteristic.getUuid().equals(notifyChar.getUuid())) {

      for (BluetoothGattDescriptor desc : characteristic.getDescriptors()) {
        Logger.error(TAG, "desc: " + desc.getUuid());
      }
    }

    if (characteristic.getUuid().equals(commandChar.getUuid())
        && commandReadListener != null) {
      commandReadListener.onRead(characteristic.getValue());
      // Both overloads get the same value; the second receives it as a String decoded with the
      // platform default charset.
      commandReadListener.onRead(new String(characteristic.getValue()));
      commandReadListener = null;
    }

    super.onCharacteristicRead(gatt, characteristic, status);
  }

  /**
   * @name onCharacteristicWrite
   * @description Run when BLE GATT Characteristic is written to (bytes are transmitted)
   * @param gatt
   * @param characteristic
   */
  @Override
  public synchronized void onCharacteristicWrite(BluetoothGatt gatt,
      BluetoothGattCharacteristic characteristic, int status) {
    // Released first, as in onCharacteristicRead, so the next queued command can start.
    releaseWrite("char written");

    // if sent the auth char we're good
    if (authChar != null
        && characteristic.getUuid().equals(authChar.getUuid())) {
      Logger.error(TAG, "sent AUTH characteristic, confirmed connection ("
          + status + ")");
      // read back the auth result unless already authorized
      if (!authorized) {
        queueRead(authChar);
      }

      return;
    }

    Logger.error(TAG, "char written");
    Logger.warning(TAG, "wrote: "
        + NetUtil.arrayToString(characteristic.getValue()));
    if (packetQueue.size() > 0) {
      Packet p = packetQueue.get(0);
      packetQueue.remove(0);
      writeCommand(p.data);

      // clear our queue timeout
      if (queueTimeout != null) {
        handler.removeCallbacks(queueTimeout);
        queueTimeout = null;
      }

      // packets containing zeros wait for their duration, at most 250ms
      if (p.data != null && containsZero(p.data)) {
        try {
          long pauseAmount = Math.min(p.duration, 250);

          // This sleeps on the callback thread while holding this object's lock, so other
          // synchronized callbacks wait too. A duration of 180 sleeps 180 ms; 900 sleeps 250 ms.
          Thread.sleep(pauseAmount);
        } catch (Exception e) {
          // no sleep
        }
      }
    }

    if (packetQueue.size() > 0) {
      // Re-armed after each completion. If no further write completes within 1500 ms, the
      // remaining packets are dropped.
      queueTimeout = new Runnable() {
        @Override
        public void run() {
          Logger.error(TAG, "sending commands timed out - clearing queue");
          packetQueue.clear();
        }

      };
      handler.postDelayed(queueTimeout, 1500);
    }

    // Runs after every non-auth write that leaves the queue empty while a callback is set,
    // including single writes such as cancelRecording. For a pattern of several packets it also
    // runs in the callback that hands over the last packet, before that packet's own write
    // completes.
    if (packetQueue.isEmpty() && callback != null) {
      callback.onCommandSent();
    }

    super.onCharacteristicWrite(gatt, characteristic, status);
  }

  /**
   * @name onConnectionStateChange
   * Called when the connection state changes
   * * Retries the connection after a status 133 disconnect, and shows an error after 10 failed retries
   * * Reconnects if the connection fails to open the first time
   * * Starts service discovery once connected
   * * Closes the connection and notifies all listeners of this device on disconnect
   */
  @Override
  public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status,
      int newState) {
    super.onConnectionStateChange(gatt, status, newState);

    String stateName = "unknown";
    switch (newState) {
      case BluetoothProfile.STATE_DISCONNECTED:
        stateName = "state disconnected";
        break;
      case BluetoothProfile.STATE_CONNECTING:
        stateName = "state connecting";
        break;
      case BluetoothProfile.STATE_CONNECTED:
        stateName = "state connected";
        break;
      case BluetoothProfile.STATE_DISCONNECTING:
        stateName = "state disconnecting";
        break;
    }
    Logger.error("ConnState", stateName);

    // see if we have a connection problem
    if (status == 133 && newState == BluetoothProfile.STATE_DISCONNECTED) {
      host.connecting.remove(device.getAddress());
      Logger.warning("connection err state change", device.getName() + "=> "
          + "status: " + status + ", newState: " + newState);

      if (gatt != null) {
        // The failed client is closed before a new one is opened.
        gatt.close();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            retryCount++;
            if (retryCount == 10) {
              rejectConnection();
            } else {
              device.connectGatt(host.getService(), BleManager.autoConnect,
                  AnyMoteConnection.this);
              Logger.warning("retrying connect", device.getName() + " ");
            }
          }
        }, 1000);
        return;
      }
    }

    if (newState == BluetoothProfile.STATE_CONNECTING) {
      Logger.error(TAG, "connecting to anymote " + device.getName());
      return;

    } else if (newState == BluetoothProfile.STATE_CONNECTED) {
      retryCount = 0;
      connected = true;

      // The device and gatt are taken from the callback, so later calls use the connection that
      // actually succeeded, including one opened by a retry.
      device = gatt.getDevice();
      this.gatt = gatt;
      executor.execute(new BleCommand(this, 6,
          null));

      Logger.error(TAG, "connected to anymote " + device.getName() + " / "
          + device.getAddress() + ", waiting runners: " + runners.size());

    } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
      Logger.error(TAG, "disconnecting from anymote " + device.getName() + "...");
      authorized = false;
    }

    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
      // prevent multiple disconnection notifications from being sent
      if (lastState == BluetoothProfile.STATE_CONNECTED
          || lastState == BluetoothProfile.STATE_CONNECTING) {
        Logger.error(TAG, "disconnected from anymote " + device.getName());
        authorized = false;
        // connected is set only on reaching STATE_CONNECTED, so this branch handles an attempt
        // that dropped before ever connecting and retries it after 1 s.
        if (!connected) {
          Logger.warning(TAG,
              "connection attempt failed, retrying " + device.getName());

          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              try {
                Method connectGatt = null;
                try {
                  // Looked up by reflection to pass a transport argument, BluetoothDevice.TRANSPORT_LE.
                  connectGatt =
                      gatt.getDevice()
                          .getClass()
                          .getMethod(
                              "connectGatt",
                              new Class[] { Context.class,
                                  boolean.class, BluetoothGattCallback.class,
                                  Integer.TYPE });
                } catch (NoSuchMethodException e) {
                  e.printStackTrace();
                }

                try {
                  connectGatt.invoke(gatt.getDevice(), host.getService(),
                      false, AnyMoteConnection.this, BluetoothDevice.TRANSPORT_LE);
                } catch (Exception e) {
                  e.printStackTrace();
                }
              } catch (Exception useDefaultVersion) {
                gatt.getDevice().connectGatt(host.getService(),
                    BleManager.autoConnect, AnyMoteConnection.this);
              }
            }
          }, 1000);
        } else {
          try {
            // No callback will arrive for an in-flight operation after a disconnect, so a held
            // permit is released here to keep the executor from blocking forever.
            if (writeSemaphore != null
                && writeSemaphore.availablePermits() == 0) {
              releaseWrite("connection state changed");
            }
            host.removeConnection(device.getAddress());
            if (this.gatt != null) {
              this.gatt.close();
              this.gatt = null;
            }
          } catch (Exception e) {
            e.printStackTrace();
          }

          Logger.error(TAG, "closed connection to anymote " + device.getName());
          Discovery.getInstance(host.getService()).removeDevice(
              getDeviceInfo());
          notifyListeners(false);
          published = false;
        }
      } else {
        // Returning keeps lastState as it was, so a repeated disconnect is also ignored.
        return;
      }
    }

    lastState = newState;
  }

  /**
   * @name onDescriptorWrite
   * @description Used as part of GATT connection process
   * @param gatt
   * @param descriptor
   * @param status
   */
  @Override
  public void onDescriptorWrite(BluetoothGatt gatt,
      BluetoothGattDescriptor descriptor, int status) {
    super.onDescriptorWrite(gatt, descriptor, status);
    releaseWrite("descriptor written");
    Logger.error(TAG, "descriptor wrote for char: "
        + descriptor.getCharacteristic().getUuid());

    // After a descriptor write on the command characteristic (ffa1, or legacy ffe1), the byte 4 is
    // written to it. This runs once per descriptor written on those characteristics.
    if (descriptor.getCharacteristic().getUuid().toString()
        .equals("0000ffa1-0000-1000-8000-00805f9b34fb")
        || descriptor.getCharacteristic().getUuid().toString()
        .equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
      writeCommand(new byte[] { (byte) 4 });
    }

    if (descriptor.getCharacteristic().getUuid().toString()
        .equals("0000ffa5-0000-1000-8000-00805f9b34fb")) {
      writeBytes(notifyChar, new byte[] { (byte) 4 });
    }
  }

  /**
   * @name onReadRemoteRssi
   * @description (INHERITED) Called on read of remote device RSSI
   * @param gatt
   * @param rssi
   * @param status
   */
  @Override
  public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    super.onReadRemoteRssi(gatt, rssi, status);
    releaseWrite("read rssi");
  }

  /**
   * @name onServicesDiscovered
   * @description Called when the GATT connection is made and services are detected
   * @param gatt
   * @param status
   */
  @Override
  public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status) {
    super.onServicesDiscovered(gatt, status);
    releaseWrite("services discovered");

    List<BluetoothGattService> svs = gatt.getServices();
    // Fewer than two services is treated as an incomplete discovery, and the list cached by an
    // earlier discovery is used instead, when there is one.
    if ((svs == null || svs.size() < 2) && cachedServices != null) {
      svs = cachedServices;
    }
    cachedServices = svs;

    boolean newApi = false, deviceInfoFound = false;
    for (BluetoothGattService sv : svs) {
      if (sv.getUuid().toString()
          .equals("0000ffa0-0000-1000-8000-00805f9b34fb")) {
        commandChar =
            sv.getCharacteristic(UUID
                .fromString("0000ffa1-0000-1000-8000-00805f9b34fb"));

        renameChar =
            sv.getCharacteristic(UUID
                .fromString("0000ffa2-0000-1000-8000-00805f9b34fb"));

        authChar =
            sv.getCharacteristic(UUID
                .fromString("0000ffa3-0000-1000-8000-00805f9b34fb"));

        notifyChar =
            sv.getCharacteristic(UUID
                .fromString("0000ffa5-0000-1000-8000-00805f9b34fb"));

        extraChar =
            sv.getCharacteristic(UUID
                .fromString("0000ffa4-0000-1000-8000-00805f9b34fb"));

        newApi = true;
      } else if (sv.getUuid().toString()
          .equals("0000180f-0000-1000-8000-00805f9b34fb")) {
        // The first characteristic of the battery service is taken, whatever its UUID.
        batteryChar = sv.getCharacteristics().get(0);
      } else if (sv.getUuid().toString()
          .equals("0000180a-0000-1000-8000-00805f9b34fb")) {
        // find firmware char
        for (BluetoothGattCharacteristic chr : sv.getCharacteristics()) {
          if (chr.getUuid().toString()
              .equals("00002a26-0000-1000-8000-00805f9b34fb")) {
            firmwareChar = chr;
          }
          if (chr.getUuid().toString()
              .equals("00002a27-0000-1000-8000-00805f9b34fb")) {
            hardwareChar = chr;
          }
        }
        deviceInfoFound = true;
      }
    }

    // The legacy service is searched only when ffa0 is absent. It yields just the command
    // characteristic and does not set authChar.
    if (!newApi) {
      // search in legacy API
      for (BluetoothGattService sv : svs) {
        if (sv.getUuid().toString()
            .equals("0000ffe0-0000-1000-8000-00805f9b34fb")) {
          // the legacy service only provides the command characteristic
          commandChar =
              sv.getCharacteristic(UUID
                  .fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
        } else if (sv.getUuid().toString()
            .equals("0000180f-0000-1000-8000-00805f9b34fb")) {
          batteryChar = sv.getCharacteristics().get(0);
        } else if (sv.getUuid().toString()
            .equals("0000180a-0000-1000-8000-00805f9b34fb")) {
          // find firmware char
          for (BluetoothGattCharacteristic chr : sv.getCharacteristics()) {
            if (chr.getUuid().toString()
                .equals("00002a26-0000-1000-8000-00805f9b34fb")) {
              firmwareChar = chr;
            }
            if (chr.getUuid().toString()
                .equals("00002a27-0000-1000-8000-00805f9b34fb")) {
              hardwareChar = chr;
            }
          }
          deviceInfoFound = true;
        }
      }
    }

    // do error checking for services/chars
    if (batteryChar == null) {
      Logger.error(TAG,
          "Couldn't find service 0000180f-0000-1000-8000-00805f9b34fb"
              + " to get battery char from it");
    }

    if (renameChar == null) {
      Logger.error(
          TAG,
          "Couldn't find char 0000ffa2-0000-1000-8000-00805f9b34fb"
              + " to get anymote rename char from it");
    }

    if (authChar == null) {
      Logger
          .error(
              TAG,
              "Couldn't find char 0000ffa2-0000-1000-8000-00805f9b34fb"
                  + " to get auth with this anymote");
    }

    if (!deviceInfoFound) {
      Logger
          .error(
              TAG,
              "Couldn't find service 0000180a-0000-1000-8000-00805f9b34fb"
                  + " for reading firmware and hardware rev");
    } else {
      if (firmwareChar == null) {
        Logger.error(
            TAG,
            "Couldn't find 00002a26-0000-1000-8000-00805f9b34fb"
                + " char in service 0000180a-0000-1000-8000-00805f9b34fb");
      }
      if (hardwareChar == null) {
        Logger.error(
            TAG,
            "Couldn't find 00002a27-0000-1000-8000-00805f9b34fb"
                + " char in service 0000180a-0000-1000-8000-00805f9b34fb");
      }
    }

    // With authChar present, completion waits for the auth read-back in onCharacteristicRead.
    if (authChar != null) {
      // do auth with the anymote
      authChar.setValue(authPayload());

      try {
        // Delays the auth write by 200 ms on the callback thread while holding this object's lock.
        Thread.sleep(200);
      } catch (Exception e) {
        // no sleep
      }
      queueWrite(authChar);

      Logger
          .error(
              TAG,
              "sent auth packet to 0000ffa3-0000-1000-8000-00805f9b34fb");

      // The adapter name, or brand and model when it is blank, is registered together with the hex
      // of the same auth payload and the device address.
      String deviceModel = host.adapter.getName();
      if (deviceModel == null || deviceModel.trim().toString().equals("")) {
        deviceModel =
            new StringBuilder(String.valueOf(Build.BRAND)).append(" ")
                .append(Build.MODEL).toString();
      }

      NetUtil.registerAuth(host.getService(),
          NetUtil.bytesToHex(authPayload()), deviceModel, this.gatt
              .getDevice().getAddress());
    }

    // If neither commandChar nor authChar was found, nothing here completes the connection.
    if (commandChar != null && authChar == null) {
      completeConnection();
    }
  }

  /**
   * @name rejectConnection
   * @description Used to disconnect and display an error on a connection initiation with a remote device when a Bluetooth error occurs
   */
  private void rejectConnection() {
    Logger.error(TAG, "running "
        + host.getService().getListeners(getDeviceInfo().getAddress())
            .size() + " connection NOT ALLOWED listeners");
    // notify listeners asynchronously
    if (host.getService().getListeners(getDeviceInfo().getAddress())
        .size() > 0) {
      // The connecting entry is cleared only when listeners exist; disconnect() below always runs.
      host.connecting.remove(device.getAddress());
      handler.post(new Runnable() {
        @Override
        public void run() {
          ArrayList<ConnectionListener> listeners =
              host.getService().getListeners(
                  getDeviceInfo().getAddress());
          ArrayList<ConnectionListener> listenersCopy =
              new ArrayList<ConnectionListener>();
          listenersCopy.addAll(listeners);
          for (ConnectionListener listener : listenersCopy) {
            listener.onError(ConnectionListener.ConnectionError.BLUETOOTH_ERROR);
          }
        }
      });
    }

    disconnect();
  }

  /**
   * @name rejectUnauthorized
   * @desription Used to disconnect and display an error on a connection initiation with a remote device when a authentication/authorization error occurs
   */
  private void rejectUnauthorized() {
    Logger.error(TAG, "running "
        + host.getService().getListeners(getDeviceInfo().getAddress())
        .size() + " connection NOT ALLOWED listeners");
    // notify listeners asynchronously
    if (host.getService().getListeners(getDeviceInfo().getAddress())
        .size() > 0) {
      host.connecting.remove(device.getAddress());
      handler.post(new Runnable() {

        @Override
        public void run() {
          ArrayList<ConnectionListener> listeners =
              host.getService().getListeners(
                  getDeviceInfo().getAddress());
          ArrayList<ConnectionListener> listenersCopy =
              new ArrayList<ConnectionListener>();
          listenersCopy.addAll(listeners);
          for (ConnectionListener listener : listenersCopy
              ) {
            listener.onError(ConnectionListener.ConnectionError.NOT_AUTHORIZED);
          }
        }
      });
    }

    disconnect();
  }

  /**
   * @name completeConnection
   * @description When the connection to the remote device/anymote is completed, this method publishes it, runs all queued runners and notifies the listeners
   */
  private void completeConnection() {
    host.connecting.remove(device.getAddress());

    // Makes completion idempotent. The connecting entry is still removed on a repeat call.
    if (published) {
      Logger.error(TAG, "already published connection, returning");
      return;
    }

    published = true;

    host.putConnection(device.getAddress(), this);

    Discovery.getInstance(host.getService()).addDevice(
        getDeviceInfo());

    if (runners != null) {
      Logger.error(TAG, "running " + runners.size() + " runners on " + getName());
      try {
        // Runners run on the calling thread after an 800 ms sleep, always under this object's
        // lock, since both callers are synchronized. Each runner is removed only after it returns,
        // so one that throws stays at the head.
        Thread.sleep(800);
      } catch (Exception e) {
      }
      while (runners.size() > 0) {
        Runnable nextRunner = runners.get(0);

        if (nextRunner != null) {
          nextRunner.run();
        }

        runners.remove(0);
      }
    } else {
      Logger.error(TAG, "no runners to run upon connection of " + getName());
    }

    notifyListeners(true);
  }

  /**
   * @name notifyListeners
   * @description Notifies all possible listeners objects that the connection to this gatt device has changed. Listeners implement a basic interface containing the onConnected(), onDisconnected() and onError() implementations
   * @param connected
   */
  private void notifyListeners(final boolean connected) {
    Logger.error(TAG, "running "
        + host.getService().getListeners(getDeviceInfo().getAddress())
            .size() + " connection listeners on " + getName());
    // notify listeners asynchronously
    if (host.getService().getListeners(getDeviceInfo().getAddress())
        .size() > 0) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          ArrayList<ConnectionListener> listeners =
              host.getService().getListeners(
                  getDeviceInfo().getAddress());
          // Copied so listeners may unregister while being notified. The list is fetched again
          // inside the posted runnable, so the logged count can differ from the number notified.
          ArrayList<ConnectionListener> listenersCopy =
              new ArrayList<ConnectionListener>();
          listenersCopy.addAll(listeners);
          for (ConnectionListener listener : listenersCopy) {
            if (connected) {
              listener.onConnected();
            } else {
              listener.onDisconnected();
            }
          }
        }
      });
    }
  }

  /**
   * @name authPayload
   * @description Prepares and returns the bytes used to authenticate a user with a given AnyMote device when a handshake/connection is performed
   * @return encodedAuth
   */
  private byte[] authPayload() {
    String androidId =
        Settings.System.getString(host.getService()
            .getContentResolver(), Settings.Secure.ANDROID_ID);

    byte[] bytes;
    // authId wins when it is non-empty; otherwise ANDROID_ID is used. Either value is decoded with
    // NetUtil.hexToBytes.
    if (AnyMoteManager.authId != null
        && AnyMoteManager.authId.length() > 0) {
      bytes = NetUtil.hexToBytes(AnyMoteManager.authId);
    } else {
      bytes = NetUtil.hexToBytes(androidId);
    }

    return bytes;
  }

}
