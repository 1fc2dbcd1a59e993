/*
 * Starts the JavaFX trading window. start reads trade.properties and, when root_url is set, points
 * kiteconnect at that address. It gives a KiteConnect client the configured api key and access
 * token, and hands the client to one TradeProcess. It then builds the input fields, radio-button
 * pairs and read-only displays into protected static fields, which the other classes of the
 * package can reach, and lays them out as labelled grid rows. Start runs that TradeProcess on a
 * fresh thread and Pause calls its pause method. A missing or unreadable settings file throws out
 * of start before any window is shown.
 */
package demo.automation.trade;

import com.zerodhatech.kiteconnect.KiteConnect;
import com.zerodhatech.kiteconnect.Routes;

import demo.automation.trade.model.GlobalMarketPrices;
import demo.automation.trade.model.TradeEntries;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

public class TradeHome extends Application {

	static Logger log = Logger.getLogger(TradeHome.class);

	/**
	 * Only the text "true", in any letter case, turns mock on; a missing mock key gives false.
	 */
	protected static boolean isMock;
	/**
	 * Created once when the class loads, so every reader of this static sees the same object.
	 */
	protected static GlobalMarketPrices globalMarketPrices = new GlobalMarketPrices();
	protected static TradeEntries tradeEntries;

	protected static TextField stockNameTxt, quantityTxt, userPriceTxt, execPriceTxt, roundTxt, modifyTxtX, modifyTxtY,
			extendedModifyTxtX, extendedModifyTxtY, extendedTimesTxt, exitQtyTxt;
	protected static RadioButton misProdRb, cncProdRb, userRb, execRb, yesRb, noRb, exitYesRb, exitNoRb;
	protected static TextField niftyTxt, sensexTxt, ltpTxt, orderStatusTxt, statusTxt;
	protected static TextArea statusTextArea;
	protected static Button startBtn, pauseBtn;

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage stage) throws Exception {
		Properties settings = new Properties();
		// The path is resolved against the working directory, and try-with-resources closes the
		// stream even when load throws.
		try (FileInputStream in = new FileInputStream("trade.properties")) {
			settings.load(in);
		}
		isMock = Boolean.parseBoolean(settings.getProperty("mock"));
		String rootUrl = settings.getProperty("root_url");
		// Without root_url, the address built into kiteconnect is kept.
		if (rootUrl != null) {
			// kiteconnect has the API address fixed in Routes, read on every call
			Field rootUrlField = Routes.class.getDeclaredField("_rootUrl");
			rootUrlField.setAccessible(true);
			// The target object is null because the field is static; setAccessible(true) lets
			// reflection write it whatever its access modifier.
			rootUrlField.set(null, rootUrl);
		}
		// A missing api_key or access_token reaches KiteConnect as null; nothing here checks them.
		KiteConnect kiteConnect = new KiteConnect(settings.getProperty("api_key"));
		kiteConnect.setAccessToken(settings.getProperty("access_token"));
		TradeProcess tradeProcess = new TradeProcess(kiteConnect);
		log.info("Starting with mock=" + isMock + "|rootUrl=" + rootUrl);
		System.out.println("Starting with mock=" + isMock + "|rootUrl=" + rootUrl);

		stockNameTxt = new TextField("NSE:INFY");
		quantityTxt = new TextField("1");
		userPriceTxt = new TextField("0");
		execPriceTxt = new TextField("0");
		roundTxt = new TextField("0");
		modifyTxtX = new TextField("1");
		modifyTxtY = new TextField("2");
		extendedModifyTxtX = new TextField("1");
		extendedModifyTxtY = new TextField("2");
		extendedTimesTxt = new TextField("0");
		exitQtyTxt = new TextField("1");
		misProdRb = new RadioButton("MIS");
		cncProdRb = new RadioButton("CNC");
		userRb = new RadioButton("User price");
		execRb = new RadioButton("Executed price +/-");
		yesRb = new RadioButton("Yes");
		noRb = new RadioButton("No");
		exitYesRb = new RadioButton("Yes");
		exitNoRb = new RadioButton("No");
		// group selects its first argument, so the form opens on MIS, executed price, extended No
		// and exit No.
		group(misProdRb, cncProdRb);
		group(execRb, userRb);
		group(noRb, yesRb);
		group(exitNoRb, exitYesRb);
		niftyTxt = display();
		sensexTxt = display();
		ltpTxt = display();
		orderStatusTxt = display();
		statusTxt = display();
		statusTextArea = new TextArea();
		statusTextArea.setEditable(false);
		statusTextArea.setPrefRowCount(6);
		startBtn = new Button("Start");
		// Each press starts another thread on the same TradeProcess instance.
		startBtn.setOnAction(e -> new Thread(tradeProcess).start());
		pauseBtn = new Button("Pause");
		pauseBtn.setOnAction(e -> tradeProcess.pause());

		GridPane grid = new GridPane();
		grid.setHgap(8);
		grid.setVgap(8);
		grid.setPadding(new Insets(12));
		row(grid, 0, "Stock", stockNameTxt);
		row(grid, 1, "Product", misProdRb, cncProdRb);
		row(grid, 2, "Quantity", quantityTxt);
		row(grid, 3, "Stop-loss price", execRb, execPriceTxt, userRb, userPriceTxt);
		row(grid, 4, "Round value", roundTxt);
		row(grid, 5, "Modify", new Label("X"), modifyTxtX, new Label("Y"), modifyTxtY);
		row(grid, 6, "Extended", noRb, yesRb, new Label("Times"), extendedTimesTxt);
		row(grid, 7, "Extended modify", new Label("X"), extendedModifyTxtX, new Label("Y"), extendedModifyTxtY);
		row(grid, 8, "Exit quantity", exitNoRb, exitYesRb, exitQtyTxt);
		row(grid, 9, "Nifty / Sensex", niftyTxt, sensexTxt);
		row(grid, 10, "LTP / Order status", ltpTxt, orderStatusTxt);
		row(grid, 11, "Status", statusTxt, startBtn, pauseBtn);
		// The log area sits in row 12 and spans both grid columns, including the label column.
		grid.add(statusTextArea, 0, 12, 2, 1);
		stage.setTitle("Trade Home" + (isMock ? " (mock)" : ""));
		stage.setScene(new Scene(grid));
		stage.show();
	}

	/**
	 * Puts the two buttons in a new ToggleGroup, so choosing one clears the other, and selects the
	 * first as the default.
	 */
	private static void group(RadioButton first, RadioButton second) {
		ToggleGroup toggleGroup = new ToggleGroup();
		first.setToggleGroup(toggleGroup);
		second.setToggleGroup(toggleGroup);
		first.setSelected(true);
	}

	/**
	 * A read-only field for values the program shows rather than takes in.
	 */
	private static TextField display() {
		TextField textField = new TextField();
		textField.setEditable(false);
		return textField;
	}

	/**
	 * Adds one grid row, with the label in column 0 and all nodes in an HBox spaced 8 pixels apart
	 * in column 1. Text fields get 22 columns for the stock name and status displays and 7 for the
	 * rest; other node types keep their own width.
	 */
	private static void row(GridPane grid, int rowIndex, String label, Node... nodes) {
		HBox box = new HBox(8, nodes);
		box.setAlignment(Pos.CENTER_LEFT);
		for (Node node : nodes) {
			if (node instanceof TextField) {
				((TextField) node).setPrefColumnCount(node == stockNameTxt || node == statusTxt ? 22 : 7);
			}
		}
		grid.addRow(rowIndex, new Label(label), box);
	}
}
