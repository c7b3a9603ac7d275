package com.draviria.remote.tv;

import android.os.SystemClock;
import android.text.TextUtils;

import com.draviria.remote.device.BSeriesDevice;
import com.draviria.remote.device.CSeriesDevice;
import com.draviria.remote.device.Device;
import com.draviria.remote.device.RemoteChannelDevice;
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
    private static InetAddress multicastAddress;

    private final String groupAddress;

    private int timeoutMs;
    private ModelNameHandler modelNameHandler;
    private XMLReader xmlReader;

    public SsdpDiscoveryTask(String groupAddress) {
        this.groupAddress = groupAddress;
    }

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
            String search = String.format(M_SEARCH_FORMAT, "urn:samsung.com:device:RemoteControlReceiver:1", 3);
            sendPacket(search, multicastSocket);

            search = String.format(M_SEARCH_FORMAT, "urn:schemas-upnp-org:device:MediaRenderer:1", 3);
            sendPacket(search, multicastSocket);

            byte[] buff = new byte[8192];
            DatagramPacket packtet = new DatagramPacket(buff, buff.length);
            long start = SystemClock.uptimeMillis();
            while (SystemClock.uptimeMillis() - start < timeoutMs) {
                try {
                    multicastSocket.setSoTimeout(1000);
                    multicastSocket.receive(packtet);
                    String response = new String(packtet.getData(), 0, packtet.getLength());
                    if (response.contains("RemoteControlReceiver")) {
                        Device d = new CSeriesDevice();
                        modelNameHandler.setDevice(d);
                        d.setIpAddress(packtet.getAddress().getHostAddress());
                        String[] headers = TextUtils.split(response, "\r\n");
                        sss:
                        for (int i = 0; i < headers.length; i++) {
                            if (headers[i].contains("LOCATION")) {
                                String locationUrl = headers[i].substring(headers[i].indexOf("http"));
                                if (!TextUtils.isEmpty(locationUrl)) {
                                    try {
                                        xmlReader.parse(new InputSource(new URL(locationUrl).openStream()));
                                    } catch (Exception e) {
                                    }
                                }
                                break sss;
                            }
                        }
                        Device.DeviceType type;
                        if (TextUtils.isEmpty(d.getHostName())) {
                            d.setHostName("Samsung TV");
                            type = Device.DeviceType.UNKNOWN;
                        } else {
                            type = Device.parseTvTypeFromString(d.getHostName());
                            if (Device.DeviceType.K_SERIES.equals(type) || Device.DeviceType.M_SERIES.equals(type)) {
                                d = new RemoteChannelDevice(d, type);
                            }
                        }
                        d.setKeyMappingType(type);
                        d.setMacAddress(MacResolver.getMacAddress(d.getIpAddress()));
                        if (!devices.contains(d))
                            devices.add(d);
                    } else if (response.contains("PersonalMessageReceiver") || response.contains("SamsungMRDesc")) {
                        try {
                            Device d = new BSeriesDevice();
                            d.setHostName("Samsung TV");
                            d.setIpAddress(packtet.getAddress().getHostAddress());
                            d.setMacAddress(MacResolver.getMacAddress(d.getIpAddress()));
                            if (!devices.contains(d))
                                devices.add(d);
                        } catch (Exception e) {
                        }
                    }
                    buff = new byte[8192];
                    packtet = new DatagramPacket(buff, buff.length);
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
        timeoutMs = params.length > 0 ? params[0] : 10000;

        try {
            try {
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
            modelNameHandler = new ModelNameHandler();
            xmlReader.setContentHandler(modelNameHandler);
            devices = discoverDevices();
        } catch (Exception e) {
        }

        return devices;
    }

    protected void onDevicesFound(List<Device> devices) {
    }

    @Override
    protected void onPostExecute(List<Device> devices) {
        onDevicesFound(devices);
    }
}
