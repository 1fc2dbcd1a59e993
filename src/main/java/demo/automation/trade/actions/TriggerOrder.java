/*
 * Places and adjusts stop-loss market orders through the Kite Connect API, and checks the day's
 * order book for one stock given as "EXCH:SYM". placeStockOrder reads the history of an existing
 * order and places an order on the opposite side. Its trigger comes from a user price, or from
 * that order's average price shifted by an offset and optionally rounded. autoModifyExistingOrder
 * re-sends the trigger of a stop-loss that is still pending. getOpenOrderDetail keeps the stock's
 * open order in a static field shared by all instances, and the isOrder checks report open or
 * rejected orders and copy the order side into TradeEntries. With isMock set, nothing is placed or
 * modified.
 */
package demo.automation.trade.actions;

import com.zerodhatech.kiteconnect.KiteConnect;
import com.zerodhatech.kiteconnect.kitehttp.exceptions.KiteException;
import com.zerodhatech.kiteconnect.utils.Constants;
import com.zerodhatech.models.Order;
import com.zerodhatech.models.OrderParams;

import demo.automation.trade.TradeHome;
import demo.automation.trade.model.OpenOrderDetails;
import demo.automation.trade.model.TradeEntries;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;

import org.apache.log4j.Logger;
import org.json.JSONException;

public class TriggerOrder extends TradeHome {

    static Logger log = Logger.getLogger(TriggerOrder.class);

    /**
     * The pattern gives a two-digit day, a short month name, a four-digit year and 24-hour time.
     */
    public static SimpleDateFormat exchangeDateTime = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
    /**
     * Shared by every instance and written only by getOpenOrderDetail. The openOrder parameters of
     * placeStockOrder and autoModifyExistingOrder hide this field, so those methods never touch
     * it.
     */
    static OpenOrderDetails openOrder;

    /**
     * Returns the details of the newly placed order in live mode. On a caught API failure, and
     * always in mock mode, it returns the openOrder that was passed in.
     */
    public OpenOrderDetails placeStockOrder(KiteConnect kiteConnect,OpenOrderDetails openOrder, TradeEntries tradeEntries,boolean firstEntry) {
        String stockName =tradeEntries.getStockName();
        // A stock name such as "EXCH:SYM" splits into exchange "EXCH" and symbol "SYM". A name
        // with no colon makes stockNames[1] throw ArrayIndexOutOfBoundsException before any order
        // work.
        String[] stockNames = stockName.split("\\:");
        String exchange = stockNames[0].trim();
        String name = stockNames[1].trim();
        OrderParams orderParams = new OrderParams();
        orderParams.quantity = tradeEntries.getStockQuantity();
        // A stop-loss market order carries only a trigger price, so the computed price below goes
        // into triggerPrice and no limit price is set.
        orderParams.orderType = Constants.ORDER_TYPE_SLM;
        orderParams.tradingsymbol = name;
        orderParams.product = tradeEntries.getStockProduct();
		orderParams.exchange = exchange;		
		// The new order exits the open position: an open BUY gives a SELL, and any other side
		// gives a BUY.
		orderParams.transactionType =(openOrder.getTransactionType().equalsIgnoreCase("BUY"))? Constants.TRANSACTION_TYPE_SELL: Constants.TRANSACTION_TYPE_BUY;
		log.info("0)firstEntry="+firstEntry+"|type="+orderParams.transactionType+"|openOrderype="+openOrder.getTransactionType()+"|orderId="+openOrder.getOrderId());
		System.out.println("0)firstEntry="+firstEntry+"|type="+orderParams.transactionType+"|openOrderype="+openOrder.getTransactionType()+"|orderId="+openOrder.getOrderId());
        orderParams.validity = Constants.VALIDITY_DAY;
        try {
            if (!isMock) {
                // The code treats the last history entry as the order's latest state. An empty
                // history makes orders.get(-1) throw IndexOutOfBoundsException, which the catch
                // below does not handle.
                List<Order> orders = kiteConnect.getOrderHistory(openOrder.getOrderId());
                for(Order o:orders){
                    System.out.println("avgPrice="+o.averagePrice+"|discQty="+o.disclosedQuantity+"|xngOrdrId="+o.exchangeOrderId+"|filldQty="+o.filledQuantity+"ordrId|="+o.orderId+"|pendingQty="+o.pendingQuantity+"|price="+o.price+"|Qty="+o.quantity+"|="+o.status+"|="+o.statusMessage+"|="+o.triggerPrice+"|type="+o.transactionType);
                    log.info("avgPrice="+o.averagePrice+"|discQty="+o.disclosedQuantity+"|xngOrdrId="+o.exchangeOrderId+"|filldQty="+o.filledQuantity+"ordrId|="+o.orderId+"|pendingQty="+o.pendingQuantity+"|price="+o.price+"|Qty="+o.quantity+"|="+o.status+"|="+o.statusMessage+"|="+o.triggerPrice+"|type="+o.transactionType);
                }
                double avgPrice= 0;
                // A user price overrides everything. Otherwise the trigger is the latest average
                // price moved by the executed-price offset: up for a BUY, down for a SELL.
                if(!tradeEntries.isUserPrice()) {
                    if (tradeEntries.getRoundValue() > 0) {
                        System.out.println("avgPrice==" + orders.get(orders.size() - 1).averagePrice);
                        // Rounds the average price to the nearest multiple of the round value,
                        // then truncates it to an int. Example: round value 5 and average 101.3
                        // give 101.3/5 = 20.26, which rounds to 20, giving 100. With an offset of
                        // 2 on a BUY, the trigger is 102.
                        int roundedValue = (int) (tradeEntries.getRoundValue() * Math.round(Double.valueOf(orders.get(orders.size() - 1).averagePrice) / tradeEntries.getRoundValue()));
                        if (orderParams.transactionType.equalsIgnoreCase("BUY")) {
                            avgPrice = roundedValue + tradeEntries.getExecutedPriceValue();
                            System.out.println("from >1 BUY=" + avgPrice + ";roundedValue=" + roundedValue + ";execVal=" + tradeEntries.getExecutedPriceValue());
                            log.info("BUY=" + avgPrice + ";roundedValue=" + roundedValue + ";execVal=" + tradeEntries.getExecutedPriceValue()+";X="+tradeEntries.getModifyValueX()+";Y="+tradeEntries.getModifyValueY());
                        } else {
                            avgPrice = roundedValue - tradeEntries.getExecutedPriceValue();
                            System.out.println("from >1 SELL=" + avgPrice + ";roundedValue=" + roundedValue + ";execVal=" + tradeEntries.getExecutedPriceValue());
                            log.info("SELL=" + avgPrice + ";roundedValue=" + roundedValue + ";execVal=" + tradeEntries.getExecutedPriceValue()+";X="+tradeEntries.getModifyValueX()+";Y="+tradeEntries.getModifyValueY());
                        }
                    } else {
                        if (orderParams.transactionType.equalsIgnoreCase("BUY")) {
                            avgPrice = Double.valueOf(orders.get(orders.size() - 1).averagePrice) + tradeEntries.getExecutedPriceValue();
                        } else {
                            avgPrice = Double.valueOf(orders.get(orders.size() - 1).averagePrice) - tradeEntries.getExecutedPriceValue();
                        }
                    }
                }else{
                    avgPrice = tradeEntries.getUserPriceValue();
                }
                orderParams.triggerPrice = avgPrice;
                log.info("Before placing New Order: Qty="+orderParams.quantity+"|type="+orderParams.orderType+"|symbol="+orderParams.tradingsymbol+"|product="+orderParams.product+"|exchange="+orderParams.exchange+"|transType="+orderParams.transactionType+"|validity="+orderParams.validity+"|triggerPrice="+orderParams.triggerPrice);
                System.out.println("Before placing New Order: Qty="+orderParams.quantity+"|type="+orderParams.orderType+"|symbol="+orderParams.tradingsymbol+"|product="+orderParams.product+"|exchange="+orderParams.exchange+"|transType="+orderParams.transactionType+"|validity="+orderParams.validity+"|triggerPrice="+orderParams.triggerPrice);
                // Account id, status and exchange timestamp for the new record come from the old
                // order's latest history entry. Only the order id comes from the placed order.
                Order order = kiteConnect.placeOrder(orderParams, Constants.VARIETY_REGULAR);
                openOrder=new OpenOrderDetails(orderParams.exchange,orderParams.tradingsymbol,order.orderId,orderParams.product,orderParams.quantity,orders.get(orders.size() - 1).accountId,orderParams.transactionType,orders.get(orders.size() - 1).status,orders.get(orders.size() - 1).exchangeTimestamp,orderParams.triggerPrice);
                log.info("New Order placed:"+openOrder.toString());
                System.out.println("New Order placed:"+openOrder.toString());
                // JavaFX controls must be changed on the FX application thread, so the status line
                // is queued with runLater. The lambda can capture orders and orderParams because
                // neither is reassigned.
                Platform.runLater(() -> statusTextArea.appendText("\nNew Order:" + orderParams.transactionType + "|Qty=" + orderParams.quantity + "|Price" + orderParams.triggerPrice + "|Time="+orders.get(orders.size() - 1).exchangeTimestamp));
            }
            // This branch only computes and prints a trigger price. It branches on the open
            // order's own side and price, places nothing, and leaves openOrder unchanged for the
            // return.
            if(isMock) {
                System.out.println("From open order.....");
                double avgPrice= 0;
                if(!tradeEntries.isUserPrice()) {
                    if (tradeEntries.getRoundValue() > 0) {
                        // Example: round value 5 and price 12.5 give 5 × 2.5 = 12.5, which
                        // truncates to 12. A BUY with an offset of 1 then gives 13.
                        int roundedValue = (int) (tradeEntries.getRoundValue() * (openOrder.getPrice() / tradeEntries.getRoundValue()));
                        if (openOrder.getTransactionType().equalsIgnoreCase("BUY")) {
                            avgPrice = roundedValue + tradeEntries.getExecutedPriceValue();
                            System.out.println("from >1 BUY=" + avgPrice + ";roundedValue=" + roundedValue + ";execVal=" + tradeEntries.getExecutedPriceValue());
                        } else {
                            avgPrice = roundedValue - tradeEntries.getExecutedPriceValue();
                            System.out.println("from >1 SELL=" + avgPrice);
                        }
                    } else {
                        if (openOrder.getTransactionType().equalsIgnoreCase("BUY")) {
                            avgPrice = openOrder.getPrice() + tradeEntries.getExecutedPriceValue();
                            System.out.println("from BUY=" + avgPrice);
                        } else {
                            avgPrice = openOrder.getPrice() - tradeEntries.getExecutedPriceValue();
                            System.out.println("from SELL=" + avgPrice);
                        }
                    }
                }else{
                    avgPrice = tradeEntries.getUserPriceValue();
                }
                orderParams.triggerPrice=avgPrice;
                System.out.println("New Order - Params: Qty="+orderParams.quantity+"|type="+orderParams.orderType+"|symbol="+orderParams.tradingsymbol+"|product="+orderParams.product+"|exchange="+orderParams.exchange+"|transType="+orderParams.transactionType+"|validity="+orderParams.validity+"|triggerPrice="+orderParams.triggerPrice);
            }
        } catch (JSONException | IOException | KiteException e) {
            log.error("Exception occured while placing order!" + e.getMessage()+";"+e.getCause());
            e.printStackTrace();
        }
        return openOrder;
    }

    /**
     * Re-sends the open order with its stored price as the trigger. Quantity comes from
     * tradeEntries; symbol, product, exchange and side come from openOrder. extendedTimes only
     * appears in the status message. The method returns the input unchanged when no entry is
     * pending, in mock mode, or after a caught API failure.
     */
    public OpenOrderDetails autoModifyExistingOrder(KiteConnect kiteConnect,OpenOrderDetails openOrder, TradeEntries tradeEntries,int extendedTimes) {
        String stockName =tradeEntries.getStockName();
        String[] stockNames = stockName.split("\\:");
        String exchange = stockNames[0].trim();
        String name = stockNames[1].trim();
        OrderParams orderParams = new OrderParams();
        orderParams.quantity = tradeEntries.getStockQuantity();
        orderParams.orderType = Constants.ORDER_TYPE_SLM;
        orderParams.tradingsymbol = openOrder.getStockName();
        orderParams.product = openOrder.getProduct();
        orderParams.exchange =openOrder.getExchange();
        orderParams.transactionType = openOrder.getTransactionType();
        orderParams.validity = Constants.VALIDITY_DAY;
        try {
            if (!isMock) {
                List<Order> orders = kiteConnect.getOrderHistory(openOrder.getOrderId());
                // Scans the history from newest to oldest and modifies at the first "TRIGGER
                // PENDING" entry. Every newer entry with another status logs a "could not modify"
                // line first.
                for(int i=orders.size()-1;i>=0;i--) {
                    log.info("orderId="+orders.get(i).orderId+"|status="+orders.get(i).status);
                    if (orders.get(i).status.equalsIgnoreCase("TRIGGER PENDING")) {
                        orderParams.triggerPrice = openOrder.getPrice();
                        System.out.println("BeforeModify:orderId="+openOrder.getOrderId());
                        System.out.println("BeforeModify=="+orders.get(i).accountId+"|avgPrice="+orders.get(i).averagePrice+"|xngordrid="+orders.get(i).exchangeOrderId+"|ordrId="+orders.get(i).orderId+"|ordrType="+orders.get(i).orderType+"|variety="+orders.get(i).orderVariety+"|parntOrdrId="+orders.get(i).parentOrderId+"|price="+orders.get(i).price+"|status="+orders.get(i).status+"|statusMsg="+orders.get(i).statusMessage+"|symbol="+orders.get(i).tradingSymbol+"|tag="+orders.get(i).tag+"|transType="+orders.get(i).transactionType+"|trigrPrice="+openOrder.getPrice()+"|xngTimeStmp="+orders.get(i).exchangeTimestamp+"|ordrTimeStmp="+orders.get(i).orderTimestamp+"|toStr="+orders.get(i).toString());
                        // The modify call is made with the same variety the order was placed with
                        // in placeStockOrder.
                        kiteConnect.modifyOrder(openOrder.getOrderId(), orderParams, Constants.VARIETY_REGULAR);
                        // The returned record takes its status and timestamp from the history
                        // entry found before the modify, not from a refreshed state.
                        openOrder=new OpenOrderDetails(orderParams.exchange,orderParams.tradingsymbol,orders.get(i).orderId,orderParams.product,orderParams.quantity,orders.get(i).accountId,orderParams.transactionType,orders.get(i).status,orders.get(i).exchangeTimestamp,orderParams.triggerPrice);
                        log.info("Auto Modified Existing Order:"+openOrder.toString());
                        System.out.println("Auto Modified Existing Order:"+openOrder.toString());
                        Platform.runLater(() -> statusTextArea.appendText("\nOrder Modified:" + orderParams.transactionType + "|Qty=" + orderParams.quantity + "|Price" + orderParams.triggerPrice + "|Times="+extendedTimes + "|Time="+orders.get(orders.size() - 1).exchangeTimestamp));
                        // Returns right after the first modify, so an order is changed at most
                        // once per call.
                        return openOrder;
                    }else {
                        log.info("Could not modify order - "+openOrder.getOrderId());
                        System.out.println("Could not modify order - "+openOrder.getOrderId());
                    }
                }
            }
        } catch (JSONException | IOException | KiteException e) {
            log.error("Exception occured while auto modifying existing record" + e.getMessage()+";"+e.getCause());
            e.printStackTrace();
        }
        return openOrder;
    }
	/**
	 * In mock mode this always builds a fixed BUY order for the parsed stock. In live mode it
	 * returns the last order in the book for this stock whose status is open. If no such order
	 * exists, it returns the order remembered for the same stock, or null. API failures are
	 * rethrown unchecked.
	 */
	public OpenOrderDetails getOpenOrderDetail(KiteConnect kiteConnect, String stockName) {
		String[] stockNames = stockName.split("\\:");
		String exchange = stockNames[0].trim();
		String name = stockNames[1].trim();
		if (isMock) {
			openOrder = new OpenOrderDetails(exchange, name, "orderId", "MIS", 1, "XABCD", "BUY",
					"OPEN", new Date(), 12.5);
		} else {
			// the order last seen open is kept only for the same stock
			if (openOrder != null && !(exchange.equalsIgnoreCase(openOrder.getExchange()) && name.equalsIgnoreCase(openOrder.getStockName()))) {
				openOrder = null;
			}
			// The set of statuses that count as open comes from OrderStatuses. Any status not in
			// that list is ignored.
			List<String> openOrderNames = OrderStatuses.getOpenOrderNames();
			List<Order> orders;
			try {
				orders = kiteConnect.getOrders();
				// Every matching open order overwrites the field, so the one latest in the list
				// wins.
				for (int i = 0; i < orders.size(); i++) {
					if (exchange.equalsIgnoreCase(orders.get(i).exchange) && name.equalsIgnoreCase(orders.get(i).tradingSymbol)) {
						for (int j = 0; j < openOrderNames.size(); j++) {
							if (openOrderNames.get(j).equalsIgnoreCase(orders.get(i).status)) {
								openOrder=new OpenOrderDetails(orders.get(i).exchange, orders.get(i).tradingSymbol, orders.get(i).orderId, orders.get(i).product, Integer.valueOf(orders.get(i).quantity), orders.get(i).accountId, orders.get(i).transactionType, orders.get(i).status, orders.get(i).exchangeTimestamp, Double.valueOf(orders.get(i).triggerPrice));
							}
						}
					}
				}
			} catch (JSONException | IOException | KiteException e) {
				throw new RuntimeException("Could not fetch orders", e);
			}
		}
		return openOrder;
	}

	/**
	 * Returns true if any order for this stock in the day's list was rejected, however old. It
	 * needs no instance or mock state, and fetch failures are rethrown unchecked.
	 */
	public static boolean isOrderRejected(KiteConnect kiteConnect, String stockName) {
		String[] stockNames = stockName.split("\\:");
		String exchange = stockNames[0].trim();
		String name = stockNames[1].trim();
		boolean isRejected = false;
		List<Order> orders;
		try {
			orders = kiteConnect.getOrders();
			for (int i = 0; i < orders.size(); i++) {
				if (exchange.equalsIgnoreCase(orders.get(i).exchange) && name.equalsIgnoreCase(orders.get(i).tradingSymbol) && "REJECTED".equalsIgnoreCase(orders.get(i).status)) {
					isRejected = true;
				}
			}
		} catch (JSONException | IOException | KiteException e) {
			throw new RuntimeException("Could not fetch orders", e);
		}
		return isRejected;
	}
	/**
	 * Looks only at the last order in the book. It reports a rejection only when that order is for
	 * this stock and has status "REJECTED", and then copies its side into tradeEntries.
	 */
	public boolean isOrderByNameRejected(KiteConnect kiteConnect,TradeEntries tradeEntries) {
		String stockName =tradeEntries.getStockName();
		String[] stockNames = stockName.split("\\:");
		String exchange = stockNames[0].trim();
		String name = stockNames[1].trim();
		boolean isRejected=false;
		List<Order> orders;
		try {
			orders = kiteConnect.getOrders();
			// The isEmpty check guards get(size - 1) on an empty order book, which then counts as
			// not rejected.
			if(!orders.isEmpty()&&exchange.equalsIgnoreCase(orders.get(orders.size()-1).exchange)&&name.equalsIgnoreCase(orders.get(orders.size()-1).tradingSymbol)) {
				if(orders.get(orders.size()-1).status.equalsIgnoreCase("REJECTED")) {
					isRejected=true;
					tradeEntries.setStockType(orders.get(orders.size()-1).transactionType);
				}
			}
		} catch (JSONException | IOException | KiteException e) {
			log.error("Exception occured - order rejected:" + e.getMessage()+";"+e.getCause());
			e.printStackTrace();
		}
		// Mock mode overwrites the stock type with "BUY" whatever the order book said.
		if(isMock){
			tradeEntries.setStockType("BUY");
		}
		return isRejected;
	}
	/**
	 * Returns true if any order for this stock has an open status. The side of the last such order
	 * in the list is left in tradeEntries.
	 */
	public boolean isOrderByNameOpen(KiteConnect kiteConnect,TradeEntries tradeEntries) {
		String stockName =tradeEntries.getStockName();
        String[] stockNames = stockName.split("\\:");
        String exchange = stockNames[0].trim();
        String name = stockNames[1].trim();
        boolean isOpen=false;
        List<String> openOrderNames =OrderStatuses.getOpenOrderNames();
        List<Order> orders;
		try {
			orders = kiteConnect.getOrders();
	        for(int i=0;i<orders.size();i++) {
	        	   if(exchange.equalsIgnoreCase(orders.get(i).exchange)&&name.equalsIgnoreCase(orders.get(i).tradingSymbol)) {
	        		   for(int j=0;j<openOrderNames.size();j++) {
	        			   if(openOrderNames.get(j).equalsIgnoreCase(orders.get(i).status)) {
	        				   isOpen=true;
	        				   tradeEntries.setStockType(orders.get(i).transactionType);
	        			   }
	        		   }
	        	   }
	           }
	        }catch(JSONException | IOException | KiteException e) {
	        	// mock mode runs with no server to ask
	        	if(!isMock)
	        		throw new RuntimeException("Could not fetch orders", e);
	    }
		// As in the rejection check, mock mode ends with the stock type set to "BUY".
		if(isMock){
			tradeEntries.setStockType("BUY");
		}
		return isOpen;
	}
}
