/*
 * Reads the IPv4 route list from a route response and stores it as RouteModel objects in the
 * shared BYODVPNConnectionConfig. It also logs all the routes in one LogModel row.
 */
package com.lanvaro.vpn.core.handler;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.message.BYODMessage;
import com.lanvaro.vpn.core.message.SetRouteRespMessage;
import com.lanvaro.vpn.core.model.RouteModel;
import com.lanvaro.vpn.core.tlv.ByteUtil;
import com.lanvaro.vpn.core.tlv.TLVBuilder;
import com.lanvaro.vpn.core.tlv.TLVDictMirror;
import com.lanvaro.vpn.core.tlv.TerminalParams;
import com.lanvaro.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lanvaro.vpn.ui.model.LogModel;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;
import com.lanvaro.vpn.util.WisdombudUtil;
import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SetRouteHandler implements BYODHandler{
	private Dao<LogModel,Long> logDao;

	@Override
	public int execMessage(BYODMessage message) {
		try {
			logDao = new DaoHelper(App.getContext()).getDao(LogModel.class);
			SetRouteRespMessage respMessage = (SetRouteRespMessage)message;
			TerminalParams params = TLVBuilder.decodeFromBytes(respMessage.getTlvs());
			// With no route TLV in the response, tlv is null and reading its length throws. The
			// outer catch then leaves the config's route list and the log untouched.
			byte[] tlv = TLVBuilder.getTLV(params, TLVDictMirror.CM_PAYLOAD_ROUTE_IPV4);
			byte[] routes = ByteUtil.subArray(tlv, 4, tlv.length - 4);
			List<RouteModel> routeList = new ArrayList<RouteModel>();
			String content = App.getContext().getString(R.string.set_route_message_success);
			content += " ";
			// Each route takes 12 bytes after the first four TLV bytes. For example, 36 bytes give
			// three routes, and leftover bytes under 12 are ignored.
			for(int i = 0; i < routes.length/12; i++) {
				byte[] route = ByteUtil.subArray(routes, i*12, 12);
				RouteModel routeModel = getRouteFromTLV(route);
				routeList.add(routeModel);
				content += routeModel.getRoute()+" ";
			}
			BYODVPNConnectionConfig config = BYODVPNConnectionConfig.getInstance();
			config.setRouteList(routeList);
			LogModel log = new LogModel();
			log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
			log.setLogContent(content);
			logDao.create(log);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * The 12 bytes are read by toNumberic as three 4-byte numbers: the destination address at
	 * offset 0, the mask at 4 and the away value at 8. The mask is kept both as a dotted string
	 * and as the prefix length from getPrefixLengthNetmask.
	 */
	private RouteModel getRouteFromTLV(byte[] routeByte) {
		RouteModel routeModel = new RouteModel();
		String route = ByteUtil.ipLongToString(ByteUtil.toNumberic(routeByte, 0, 4));
		long maskLong = ByteUtil.toNumberic(routeByte, 4, 4);
		long away = ByteUtil.toNumberic(routeByte, 8, 4);
		String mask = ByteUtil.ipLongToString(maskLong);
		int prefixLength = ByteUtil.getPrefixLengthNetmask(maskLong);
		routeModel.setRoute(route);
		routeModel.setPrefixLength(prefixLength);
		routeModel.setAway(away);
		routeModel.setMask(mask);
		return routeModel;
	}
}
