/*
 * Runs a polling loop on its own thread that keeps one stock order near the market price. Each
 * pass rebuilds tradeEntries from the form, refreshes prices through GetNiftySensexPrices, and
 * asks TriggerOrder whether the order is open or rejected. It places an order when one is needed,
 * then moves the open order's price toward the last traded price read back from ltpTxt. The fields
 * firstEntry and extendedTimes carry state between passes: extended modifications use their own
 * X/Y steps and count down, and the plain X/Y steps apply only once that count reaches zero.
 */
package demo.automation.trade;

import com.zerodhatech.kiteconnect.KiteConnect;

import demo.automation.trade.actions.GetNiftySensexPrices;
import demo.automation.trade.actions.TriggerOrder;
import demo.automation.trade.model.OpenOrderDetails;
import demo.automation.trade.model.TradeEntries;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import javafx.application.Platform;

import org.apache.log4j.Logger;

public class TradeProcess extends TradeHome implements Runnable {

	static Logger log = Logger.getLogger(TradeProcess.class);
	int loopCount = 0;
	double progressVal=0;
	boolean running = false;
	/**
	 * True until the first order is placed; while true, the price-modification block is skipped.
	 */
	boolean firstEntry = true;
	boolean oddOrder = false;
	
	KiteConnect kiteConnect;
	/**
	 * Extended modifications left; reset to the configured count whenever an order is placed and
	 * reduced by one after each extended modification.
	 */
	int extendedTimes=0;
	
	
	public TradeProcess(KiteConnect kiteConnect){
		this.kiteConnect=kiteConnect;
	}
	
	@Override
	public void run() {
		// Set here so the loop can be started again after pause() cleared the flag.
		running=true;
		while (running) {
			try {

				loopCount++;
				// validate() rebuilds tradeEntries from the form; a non-numeric box throws, and
				// the pass ends in the catch below while the loop keeps running.
				boolean isValid = validate();
				isValid=true;
				if(!isValid){
					pause();
					System.out.println("--Paused--");
					continue;
				}
				progressVal+=1.5;
				GetNiftySensexPrices.getPrices(kiteConnect,progressVal,tradeEntries);
				TriggerOrder triggerOrder = new TriggerOrder();
				OpenOrderDetails openOrder = new OpenOrderDetails();
				boolean isStockRejected=false;
				boolean isStockOpen = triggerOrder.isOrderByNameOpen(kiteConnect,tradeEntries);
				
				// Rejection is checked only when no open order is found.
				if(!isStockOpen)
					isStockRejected = triggerOrder.isOrderByNameRejected(kiteConnect,tradeEntries);				
				log.info("isStockOpen="+isStockOpen+"|isStockRejected="+isStockRejected+"|firstEntry="+firstEntry
						+"|extendedTimes="+extendedTimes
						+"|exitEnabled="+tradeEntries.isExitEnabled());
				System.out.println("isStockOpen="+isStockOpen+"|isStockRejected="+isStockRejected+"|firstEntry="+firstEntry
						+"|extendedTimes="+extendedTimes
						+"|exitEnabled="+tradeEntries.isExitEnabled());
				
				if(isStockRejected){
					// Clearing the flag and then continuing ends the loop at the next condition
					// check; the UI update is posted to the JavaFX thread with the time of
					// rejection captured.
					running=false;
					log.warn("Order rejected.."+tradeEntries.toString());					
					String timeStamp = new SimpleDateFormat("ddMMMyyyy_HHmmss")
					.format(Calendar.getInstance().getTime());
					Platform.runLater(() -> {
						statusTextArea.appendText("\nOrder rejected at "+timeStamp);
						statusTxt.setText("Order rejected! Please pause and update values");
					});
					System.out.println("Order rejected! Please pause and update values");
					log.info("Order rejected! Please pause and update values");
					continue;
				}else{
					 openOrder = triggerOrder.getOpenOrderDetail(kiteConnect,tradeEntries.getStockName());
				}
				
				// A new order is placed only when none is open and this is either the first pass
				// or the extended count is spent; the count then restarts at the configured value.
				if(!isStockOpen && ( firstEntry || extendedTimes == 0)){
					openOrder = triggerOrder.placeStockOrder(kiteConnect, openOrder, tradeEntries,firstEntry);
					firstEntry=false;
					extendedTimes=tradeEntries.getExtendedTimes();
				}
				
				if(!firstEntry){
					log.info("Order is Open with these params:"+openOrder.toString());
					
						double lTPValue=0d;
						if(ltpTxt.getText()!=null){
							// The LTP text is set by a Platform.runLater posted during the price
							// refresh, so on this pass it may still hold the previous value.
							lTPValue = Double.valueOf(ltpTxt.getText());
						
						if(tradeEntries.isExtendedEnabled() && extendedTimes > 0){
							Double adjustedPrice=0d;
							// Example: BUY at 100 with extended Y 2 and X 1 gives a compare price
							// of 98; an LTP of 97.5 compares as -1, so the price becomes 99 and
							// one extended step is used.
							if(openOrder.getTransactionType().equalsIgnoreCase("BUY")){					
								double comparePrice = (openOrder.getPrice() - tradeEntries.getExtendedModifyValueY());
								int compareValue = Double.compare(lTPValue, comparePrice);
								System.out.println("BUY--LTP="+lTPValue+"|cmpPrice="+comparePrice+"|cmpVal="+compareValue);					
								log.info("BUY--LTP="+lTPValue+"|cmpPrice="+comparePrice+"|cmpVal="+compareValue);
								if(compareValue <= 0){
									adjustedPrice = (openOrder.getPrice() - tradeEntries.getExtendedModifyValueX());
									openOrder.setPrice(adjustedPrice);
									
									System.out.println("BUY-automodifyingOrder.."+openOrder.toString());				
									log.info("BUY-automodifyingOrder.."+openOrder.toString());
									
									openOrder = triggerOrder.autoModifyExistingOrder(kiteConnect,openOrder,tradeEntries,extendedTimes);
									extendedTimes--;
									log.info("After BUY-automodifyingOrder.."+openOrder.toString());
								}
							
							}else{
								// Example: SELL at 100 with extended Y 2 and X 1 gives 102; an LTP
								// at or above 102 raises the price to 101.
								double comparePrice = (openOrder.getPrice() + tradeEntries.getExtendedModifyValueY());
								int compareValue = Double.compare(lTPValue, comparePrice);	
								System.out.println("SELL--LTP="+lTPValue+"|cmpPrice="+comparePrice+"|cmpVal="+compareValue);					
								log.info("SELL--LTP="+lTPValue+"|cmpPrice="+comparePrice+"|cmpVal="+compareValue);
								if(compareValue >= 0){
									adjustedPrice = (openOrder.getPrice() + tradeEntries.getExtendedModifyValueX());
									openOrder.setPrice(adjustedPrice);
									System.out.println("SELL-automodifyingOrder.."+openOrder.toString());				
									log.info("SELL-automodifyingOrder.."+openOrder.toString());	
								
									openOrder = triggerOrder.autoModifyExistingOrder(kiteConnect,openOrder,tradeEntries,extendedTimes);
									log.info("After - SELL-automodifyingOrder.."+openOrder.toString());
									extendedTimes--;
								}							
							}
							
						}else{
							// Plain modification runs only after the extended steps are used; if
							// extended mode is off but the count is still positive, nothing is
							// modified on this pass.
							if(extendedTimes==0){
								if(tradeEntries.isExitEnabled()){
									// When exit is enabled, later modifications carry the exit
									// quantity instead of the entry quantity.
									tradeEntries.setStockQuantity(tradeEntries.getExitQuantity());
								}
								
								System.out.println(tradeEntries.toString());
								log.info(tradeEntries.toString());
								
								Double adjustedPrice=0d;
								if(openOrder.getTransactionType().equalsIgnoreCase("BUY")){					
									double comparePrice = (openOrder.getPrice() - tradeEntries.getModifyValueY());
									int compareValue = Double.compare(lTPValue, comparePrice);
									System.out.println("NoExt-BUY--LTP="+lTPValue+"|cmpPrice="+comparePrice+"|cmpVal="+compareValue);					
									log.info("NoExt-BUY--LTP="+lTPValue+"|cmpPrice="+comparePrice+"|cmpVal="+compareValue);
									if(compareValue <= 0){
										adjustedPrice = (openOrder.getPrice() - tradeEntries.getModifyValueX());
										openOrder.setPrice(adjustedPrice);
										
										System.out.println("NoExt-BUY-automodifyingOrder.."+openOrder.toString());				
										log.info("NoExt-BUY-automodifyingOrder.."+openOrder.toString());
										
										// extendedTimes is 0 here and plain steps do not count
										// down, so this can repeat on every pass while the
										// condition holds.
										openOrder = triggerOrder.autoModifyExistingOrder(kiteConnect,openOrder,tradeEntries,extendedTimes);
										log.info("After NoExt-BUY-automodifyingOrder.."+openOrder.toString());
									}
								
								}else{
									double comparePrice = (openOrder.getPrice() + tradeEntries.getModifyValueY());
									int compareValue = Double.compare(lTPValue, comparePrice);	
									System.out.println("NoExt-SELL--LTP="+lTPValue+"|cmpPrice="+comparePrice+"|cmpVal="+compareValue);					
									log.info("NoExt-SELL--LTP="+lTPValue+"|cmpPrice="+comparePrice+"|cmpVal="+compareValue);
									if(compareValue >= 0){
										adjustedPrice = (openOrder.getPrice() + tradeEntries.getModifyValueX());
										openOrder.setPrice(adjustedPrice);
										System.out.println("NoExt-SELL-automodifyingOrder.."+openOrder.toString());				
										log.info("NoExt-SELL-automodifyingOrder.."+openOrder.toString());	
									
										openOrder = triggerOrder.autoModifyExistingOrder(kiteConnect,openOrder,tradeEntries,extendedTimes);
										log.info("After NoExt-SELL-automodifyingOrder.."+openOrder.toString());
									}							
								}
							}						
						}
						}
					}
				
			} catch (Exception ex) {
				// The pass is logged and abandoned; the loop goes straight into the next pass with
				// no delay.
				log.error("Exception occured!"+ex.getMessage()+";"+ex.getCause());
				ex.printStackTrace();

			}
		}
	}

	public void pause() {
		// Only clears the flag, so the current pass runs to its end before the loop stops.
		running = false;
	}

	private boolean validate() {
		boolean isValid = true;
		boolean isUserPriceSelected = userRb.isSelected();
		boolean isExtendedEnabled = yesRb.isSelected();
		boolean isExitEnabled = exitYesRb.isSelected();
		// Exit quantity is parsed only when the exit option is selected; otherwise it stays null.
		Integer exitQuantity = isExitEnabled?Integer.valueOf(exitQtyTxt.getText()):null;

		if (isValid) {
			
			String product = misProdRb.isSelected()?misProdRb.getText():cncProdRb.getText();
			// Every numeric box is parsed on each call, so an empty or non-numeric entry throws
			// NumberFormatException back to run().
			tradeEntries = new TradeEntries(stockNameTxt.getText(),product,
					Integer.valueOf(quantityTxt.getText()),
					isUserPriceSelected,
					Double.valueOf(userPriceTxt.getText()),
					Double.valueOf(execPriceTxt.getText()),
					Integer.valueOf(roundTxt.getText()),
					Double.valueOf(modifyTxtX.getText()),
					Double.valueOf(modifyTxtY.getText()),
					Double.valueOf(extendedModifyTxtX.getText()),
					Double.valueOf(extendedModifyTxtY.getText()),
					Integer.valueOf(extendedTimesTxt.getText()),
					null,
					isExtendedEnabled,
					isExitEnabled,
					exitQuantity);
		}
		return isValid;
	}
}
