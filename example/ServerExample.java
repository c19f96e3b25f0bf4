/*
 * Walks one run of the power-management component the way the server drives it, and prints what
 * each step yields. It enables the feature, registers HistorySample for persistence and polls
 * once. It then adds a server, its management processor and a second server with none, and
 * associates the first two. The processor is identified against a description page on this host,
 * and a second poll schedules work. The regulator task runs for the requested mode and is shown as
 * a job-table row, with readiness and any raised alerts last. The steps share state through static
 * registries: nodes, associations, periodic commands and alerts.
 */
import com.hp.mx.core.alertmanager.AlertObject;
import com.hp.mx.core.controllers.AlertController;
import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;
import com.hp.mx.core.persistence.dataaccess.DataOperations;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.core.tools.powermgr.Command;
import com.hp.mx.core.tools.powermgr.ConfigPRJobFormatter;
import com.hp.mx.core.tools.powermgr.ConfigPRTableEntry;
import com.hp.mx.core.tools.powermgr.ConfigPowerMgr;
import com.hp.mx.core.tools.powermgr.ConfigPwrRegulatorDataModel;
import com.hp.mx.core.tools.powermgr.Identifier;
import com.hp.mx.core.tools.powermgr.PowerManagementCore;
import com.hp.mx.core.tools.powermgr.alert.AlertDisplayHandler;
import com.hp.mx.core.tools.powermgr.connectors.ConnectorException;
import com.hp.mx.core.tools.powermgr.datatypes.HistorySample;
import com.hp.mx.dtf.MxTargetStatus;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.ManagementProcessor;

/**
 * Plays the management server's part: settings, nodes, the plug-in's persistent class, then
 * identification, a poll, the power-regulator task, its job table, readiness and alerts.
 * Argument: the requested regulator mode (0 disabled, 1 static low, 2 dynamic, 3 static high).
 */
public class ServerExample {
	public static void main(String[] args) throws Exception {
		// With no argument the mode is 2, dynamic. A non-numeric argument throws
		// NumberFormatException out of main before anything is set up.
		long mode = (args.length > 0) ? Long.parseLong(args[0]) : 2L;

		// 1. The server's settings and the plug-in's persistent class; the server starts the
		// component, whose first poll loads the connectors.
		System.setProperty("PwrMgrEnableState", "enabled");
		// A PLUGIN value given on the command line is kept; only an unset one gets the default.
		if (System.getProperty("PLUGIN") == null)
			System.setProperty("PLUGIN", "plugin");
		// HistorySample is registered before the core is created, so any samples a later poll
		// collects have a persistent class to be stored in.
		new DataOperations().addClasses(Collections.singleton(HistorySample.class));
		PowerManagementCore core = new PowerManagementCore();
		core.determineOutputState(true);

		// 2. A server with its iLO 2, and a server with no management processor.
		MxNode server = new MxNode(1, "dl380-1", "Server");
		server.setModel("ProLiant DL380 G5");
		// The processor gets the loopback address, the same host on which the ManagementProcessor
		// of step 3 is created.
		MxNode ilo = new MxNode(2, "dl380-1-ilo", "MgmtProc");
		ilo.addIPAddress("127.0.0.1");
		ilo.setModel("Integrated Lights-Out 2 (iLO 2)");
		// Firmware 1.70 passes the connector's firmware check. With 1.10 that check fails, and a
		// poll defers the system for a week.
		ilo.setSWClientAttribute("compaq.device.firmwareRevision", "1.70");
		ilo.setSWClientAttribute("compaq.device.hardwareRevision", "ASIC:  7");
		MxNode other = new MxNode(3, "plain-2", "Server");
		MxNodeController.getDefaultControllerNoEx().addNode(server);
		MxNodeController.getDefaultControllerNoEx().addNode(ilo);
		MxNodeController.getDefaultControllerNoEx().addNode(other);
		// This association is how the processor's identification reaches the server: the
		// compatibility mark lands on the server, not on the processor.
		NodeAssociationsManager.getDefaultManager().associate(ilo.getDeviceKey(), server.getDeviceKey(), "MgmtProcToServer_Ilo");

		// 3. Identification of the iLO through its description page.
		ManagementProcessor processor = new ManagementProcessor(80);
		// An IPM value of "1" is enough for the server to be marked, whatever the product name. No
		// hardware revision is given.
		processor.describe("ProLiant DL380 G5", "1", null);
		new Identifier().identifyNode(ilo, new DeviceIdentificationData("MgmtProc"));
		// The description page is needed only for identification, so it is stopped before the
		// poll.
		processor.stop();
		System.out.println("Marked compatible: " + server.getNameString() + " " + Identifier.isMarkedIPMEnabled(server));

		// 4. A poll.
		core.determineOutputState(true);
		// Null means the poll scheduled no capabilities query for the server, which the print
		// below reports as nothing.
		Command capabilities = PowerManagementCore.getPeriodicCommand(server, Command.GET_CAPABILITIES);
		System.out.println("Scheduled for " + server.getNameString() + ": "
			+ ((capabilities == null) ? "nothing" : "GET_CAPABILITIES at " + Command.formatCalendar(capabilities.executionTime)));

		// 5. The power-regulator task and its job table.
		ConfigPwrRegulatorDataModel model = new ConfigPwrRegulatorDataModel();
		model.setTruePowerRegulatorMode(mode);
		ConfigPowerMgr task = new ConfigPowerMgr();
		task.setDevice(server);
		task.setDataModel(model);
		// Passing true lets the task run; false would cancel it with a single output line.
		task.determineOutputState(true);
		MxTargetStatus status = task.getCurrentTargetStatus();
		System.out.println("Regulator task, mode " + mode + ": " + status.getState() + ", exit code " + status.getExitCode());
		for (String line : status.getOutput())
			System.out.println("  " + line);
		// The cast reaches the column and row methods. In English, a completed status with exit
		// code REBOOTREQUIRED renders as "Complete, reboot required".
		ConfigPRTableEntry table = (ConfigPRTableEntry)new ConfigPRJobFormatter().getTargetTableFormatter(Locale.getDefault());
		System.out.println("Job table: " + table.getTargetTableCols(false));
		System.out.println("           " + table.formatTargetTableLine(status, false, 0));

		// 6. Readiness and alerts.
		Map<MxNode, List<ConnectorException>> readiness = PowerManagementCore.testNodesForReadiness(Arrays.asList(server, other));
		// A node missing from the readiness map is printed as having no connector. An empty list
		// means it was tested and no failure was found.
		for (MxNode node : Arrays.asList(server, other))
			System.out.println("Readiness of " + node.getNameString() + ": "
				+ (readiness.containsKey(node) ? readiness.get(node).toString() : "no connector"));
		// Each alert's detail is the map AlertDisplayHandler builds from the alert's extended XML
		// data, such as the one raised when no connector serves a server.
		for (AlertObject alert : AlertController.getDefaultController().getAlerts())
			System.out.println("Alert on node " + alert.getDeviceKey() + ": " + new AlertDisplayHandler().getAlertDetail(alert));
		System.exit(0);
	}
}
