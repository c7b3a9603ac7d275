/*
 * Finds TVs on the local network by SSDP: it multicasts two search requests built from
 * M_SEARCH_FORMAT to port 1900 and collects replies until the timeout passes. doInBackground
 * resolves the shared group address and wires a SAX reader to a ModelNameHandler, then
 * discoverDevices sorts each reply by its text into a CSeriesDevice, whose model name comes from
 * the LOCATION description, or a BSeriesDevice. The resulting list goes to onDevicesFound through
 * onPostExecute.
 */
package com.draviria.remote.tv;

import android.os.SystemClock;
import android.text.TextUtils;

import com.draviria.remote.device.BSeriesDevice;
import com.draviria.remote.device.CSeriesDevice;
import com.draviria.remote.device.Device;
import com.draviria.remote.device.RemoteChannelDevice;
import com.draviria.remote.device.SamsungTvDevice;
import com.draviria.remote.util.BackgroundTask;
import com.draviria.remote.util.MacResolver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SsdpDiscoveryTask extends BackgroundTask<Integer, Integer, List<Device>>
        implements SsdpDiscovery {
    /**
     * Static, so every instance shares it; doInBackground sets it from groupAddress before
     * discoverDevices reads it.
     */
    private static InetAddress multicastAddress;

    private final String groupAddress;

    /**
     * Total listening time in milliseconds, from the first task parameter or 10000 by default.
     */
    private int timeoutMs;
    private ModelNameHandler modelNameHandler;
    private XMLReader xmlReader;

    public SsdpDiscoveryTask(String groupAddress) {
        this.groupAddress = groupAddress;
    }

    /**
     * Skips empty or null strings; the text goes out as UTF-8 to multicastAddress on the SSDP
     * port.
     */
    private void sendPacket(String service, MulticastSocket socket) throws IOException {
        if (!TextUtils.isEmpty(service)) {
            byte[] packetBytes = service.getBytes("UTF-8");
            DatagramPacket packet = new DatagramPacket(packetBytes, packetBytes.length, multicastAddress, 1900);
            socket.send(packet);
        }
    }

    private List<Device> discoverDevices() {
        List<Device> devices = new ArrayList<Device>();
        try {
            MulticastSocket multicastSocket = new MulticastSocket();
            multicastSocket.setReuseAddress(true);
            if (multicastAddress.isMulticastAddress())
                multicastSocket.joinGroup(multicastAddress);
            // Searches for remote control receivers first, then media renderers; the replies are
            // told apart below by their text.
            String search = String.format(M_SEARCH_FORMAT, "urn:samsung.com:device:RemoteControlReceiver:1", 3);
            sendPacket(search, multicastSocket);

            search = String.format(M_SEARCH_FORMAT, "urn:schemas-upnp-org:device:MediaRenderer:1", 3);
            sendPacket(search, multicastSocket);

            byte[] buff = new byte[8192];
            DatagramPacket packet = new DatagramPacket(buff, buff.length);
            long start = SystemClock.uptimeMillis();
            // Each receive waits at most one second, so elapsed time is checked at least that
            // often; a 10000 ms timeout gives about 10 to 11 seconds of listening, and timeouts
            // only end one round via the inner catch.
            while (SystemClock.uptimeMillis() - start < timeoutMs) {
                try {
                    multicastSocket.setSoTimeout(1000);
                    multicastSocket.receive(packet);
                    String response = new String(packet.getData(), 0, packet.getLength());
                    // The handler is pointed at the new device before its description is parsed,
                    // so the model name lands in this device's host name.
                    if (response.contains("RemoteControlReceiver")) {
                        Device device = new CSeriesDevice();
                        modelNameHandler.setDevice(device);
                        device.setIpAddress(packet.getAddress().getHostAddress());
                        String[] headers = TextUtils.split(response, "\r\n");
                        for (int i = 0; i < headers.length; i++) {
                            // Only the first header line containing LOCATION is used, with the URL
                            // starting at its first "http"; a failed download or parse leaves the
                            // host name empty.
                            if (headers[i].contains("LOCATION")) {
                                String locationUrl = headers[i].substring(headers[i].indexOf("http"));
                                if (!TextUtils.isEmpty(locationUrl)) {
                                    try {
                                        xmlReader.parse(new InputSource(new URL(locationUrl).openStream()));
                                    } catch (Exception e) {
                                    }
                                }
                                break;
                            }
                        }
                        Device.DeviceType type;
                        // No model name means the default name and an UNKNOWN type; K and M series
                        // names wrap the device in a RemoteChannelDevice of that type, so the list
                        // holds the wrapper.
                        if (TextUtils.isEmpty(device.getHostName())) {
                            device.setHostName(SamsungTvDevice.TV_DEFAULT_NAME);
                            type = Device.DeviceType.UNKNOWN;
                        } else {
                            type = Device.parseTvTypeFromString(device.getHostName());
                            if (Device.DeviceType.K_SERIES.equals(type) || Device.DeviceType.M_SERIES.equals(type)) {
                                device = new RemoteChannelDevice(device, type);
                            }
                        }
                        device.setKeyMappingType(type);
                        device.setMacAddress(MacResolver.getMacAddress(device.getIpAddress()));
                        // Uses Device equality to skip a device already in the list.
                        if (!devices.contains(device))
                            devices.add(device);
                    } else if (response.contains("PersonalMessageReceiver") || response.contains("SamsungMRDesc")) {
                        try {
                            Device device = new BSeriesDevice();
                            device.setHostName(SamsungTvDevice.TV_DEFAULT_NAME);
                            device.setIpAddress(packet.getAddress().getHostAddress());
                            device.setMacAddress(MacResolver.getMacAddress(device.getIpAddress()));
                            if (!devices.contains(device))
                                devices.add(device);
                        } catch (Exception e) {
                        }
                    }
                    // receive shrinks the packet's length to the data read, so a fresh packet
                    // restores the full 8192-byte capacity for the next reply.
                    buff = new byte[8192];
                    packet = new DatagramPacket(buff, buff.length);
                } catch (Exception e) {
                }
            }
            multicastSocket.close();
        } catch (Exception e) {
        }
        return devices;
    }

    @Override
    public List<Device> doInBackground(Integer... params) {
        List<Device> devices = new ArrayList<Device>();
        // Params {5000} give a five second window; no argument means 10000 ms.
        timeoutMs = params.length > 0 ? params[0] : 10000;

        try {
            try {
                // An unresolvable group address becomes a RuntimeException, which the outer catch
                // turns into an empty result.
                multicastAddress = InetAddress.getByName(groupAddress);
            } catch (UnknownHostException e) {
                throw new RuntimeException(e);
            }
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // ModelNameHandler matches local names, which only a namespace aware parser reports
            parserFactory.setNamespaceAware(true);
            SAXParser saxParser = parserFactory.newSAXParser();
            xmlReader = saxParser.getXMLReader();
            // Device descriptions come from the network; do not resolve external entities
            try {
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
            }
            // One handler and reader serve every description fetched in this run.
            modelNameHandler = new ModelNameHandler();
            xmlReader.setContentHandler(modelNameHandler);
            devices = discoverDevices();
        } catch (Exception e) {
        }

        return devices;
    }

    /**
     * Empty hook that subclasses override to receive the found devices, possibly an empty list.
     */
    protected void onDevicesFound(List<Device> devices) {
    }

    @Override
    protected void onPostExecute(List<Device> devices) {
        onDevicesFound(devices);
    }
}
