/*
 * Repeatedly writes a text message to a named serial port through the jssc library, taking the
 * port name and line settings from command-line arguments. main prints a usage text built from
 * jssc's constant values and fills in defaults. It then checks the requested name against the
 * ports SerialPortList reports, opens and configures the port, and writes the message in an
 * endless loop with a pause between writes. Any exception prints its stack trace and ends the
 * process with status 1.
 */
package ua.belledor;

import jssc.SerialPort;
import jssc.SerialPortList;

public class SendDataToCOMPort {

	/**
	 * Created only after the requested name passes the availability check.
	 */
	private static SerialPort serialPort;
	
	/**
	 * Port names read once at startup; isAvailableCOMPort reads this array, so it must be filled
	 * first.
	 */
	private static String[] portNames;
	
	public static void main(String[] args) {
		System.out.println("This program is send message to COM Port\n");
		try {
			portNames = SerialPortList.getPortNames();
			
			// Prints the library's own baud-rate constants so the user can pass a listed value
			// straight back as Param2.
			String baudRate = String.format(
					"%d\n%d\n%d\n%d\n%d\n%d\n%d\n%d\n%d\n%d\n%d\n%d\n%d", 
					SerialPort.BAUDRATE_110, 
					SerialPort.BAUDRATE_300, 
					SerialPort.BAUDRATE_600, 
					SerialPort.BAUDRATE_1200, 
					SerialPort.BAUDRATE_4800, 
					SerialPort.BAUDRATE_9600, 
					SerialPort.BAUDRATE_14400,
					SerialPort.BAUDRATE_19200, 
					SerialPort.BAUDRATE_38400, 
					SerialPort.BAUDRATE_57600, 
					SerialPort.BAUDRATE_115200,
					SerialPort.BAUDRATE_128000, 
					SerialPort.BAUDRATE_256000
			);
			String dataBits = String.format(
					"%d\n%d\n%d\n%d", 
					SerialPort.DATABITS_5, 
					SerialPort.DATABITS_6, 
					SerialPort.DATABITS_7, 
					SerialPort.DATABITS_8 
			);
			String stopBits = String.format(
					"%d\n%d\n%d", 
					SerialPort.STOPBITS_1, 
					SerialPort.STOPBITS_2, 
					SerialPort.STOPBITS_1_5 
			);
			// Each parity number is labelled with its constant name, since the number alone
			// doesn't say which mode it selects.
			String parity = String.format(
					"%d [PARITY_NONE]\n%d [PARITY_ODD]\n%d [PARITY_EVEN]\n%d [PARITY_MARK]\n%d [PARITY_SPACE]", 
					SerialPort.PARITY_NONE, 
					SerialPort.PARITY_ODD, 
					SerialPort.PARITY_EVEN, 
					SerialPort.PARITY_MARK, 
					SerialPort.PARITY_SPACE 
			);
			System.out.printf(
					"Usage params:\n\n" + 
					"Param1 - COMPortName (mandatory!)\n\n" + 
					"Param2 - BAUDRATE (default: 9600), available vars:\n%s\n\n" + 
					"Param3 - DATABITS (default: 8), available vars:\n%s\n\n" + 
					"Param4 - STOPBITS (default: 1), available vars:\n%s\n\n" + 
					"Param5 - PARITY (default: 0 [PARITY_NONE]), available vars:\n%s\n\n" + 
					"Param6 - SEND_MESSAGE (default \"MegaProgram\")\n\n" + 
					"Param7 - TimeOut between messages [in ms] (default 1000)\n\n", 
					baudRate, 
					dataBits, 
					stopBits, 
					parity
			);
			
			// An empty argument keeps its default while later positions still apply, e.g. "COM3"
			// "" "7" keeps 9600 baud but uses 7 data bits.
			String param1COMPortName = null;
			int param2BaudRate = SerialPort.BAUDRATE_9600;
			int param3DataBits = SerialPort.DATABITS_8;
			int param4StopBits = SerialPort.STOPBITS_1;
			int param5Parity = SerialPort.PARITY_NONE;
			String param6OutText = "MegaProgram";
			long param7TimeOutBetweenSendMessage = 1000;
			
			if (args.length > 0 && !args[0].isEmpty()) {
				param1COMPortName = args[0];
				
				// The match uses equals, so the name must match a listed port exactly, case
				// included.
				if (!isAvailableCOMPort(param1COMPortName)) {
					String availableCOMPorts = "I just find this COM Ports:\n";
					
					for (String portName : portNames)
						availableCOMPorts += portName + "\n"; 
					
					throw new Exception(String.format("Can't to find COMPortName %s in your system!\n%s", param1COMPortName, availableCOMPorts));
				}
					
				serialPort = new SerialPort(param1COMPortName);
				
				// A non-numeric value throws NumberFormatException, which the catch below reports
				// before exiting.
				if (args.length > 1 && !args[1].isEmpty()) 
					param2BaudRate = Integer.valueOf(args[1]);
				if (args.length > 2 && !args[2].isEmpty())
					param3DataBits = Integer.valueOf(args[2]);
				if (args.length > 3 && !args[3].isEmpty())
					param4StopBits = Integer.valueOf(args[3]);
				if (args.length > 4 && !args[4].isEmpty())
					param5Parity = Integer.valueOf(args[4]);
				if (args.length > 5 && !args[5].isEmpty())
					param6OutText = args[5];
				if (args.length > 6 && !args[6].isEmpty())
					param7TimeOutBetweenSendMessage = Long.parseLong(args[6]);
				
				// The port is opened before setParams configures it.
				serialPort.openPort();
				serialPort.setParams(param2BaudRate, param3DataBits, param4StopBits, param5Parity);
				
				// There is no exit condition; only an exception or ending the process stops the
				// loop.
				while (true) {
					System.out.printf("Try to send message \"%s\" to COM Port: %s\n", param6OutText, param1COMPortName);
					
					// A false result from writeBytes becomes an exception, so a failed write takes
					// the same exit path as other errors.
					if (!serialPort.writeBytes(param6OutText.getBytes()))
						throw new Exception(String.format("Can't to send message to COM Port %s!", param1COMPortName));
					
					// Pause in milliseconds; the default 1000 gives one message per second.
					Thread.sleep(param7TimeOutBetweenSendMessage);
				}
			}
			else 
				throw new Exception("COMPortName is need to be set! See Usage above to how to set params!");
			
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		} finally	{
			try {
				serialPort.closePort();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Searches the startup snapshot, so a port attached after portNames was read is not found.
	 */
	private static boolean isAvailableCOMPort(String comPortName) {
		for (String portName : portNames) {
			if (portName.equals(comPortName)) {
				return true;
			}
		}
		return false;
	}

}
