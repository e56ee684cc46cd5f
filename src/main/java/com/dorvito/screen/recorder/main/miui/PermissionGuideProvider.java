/*
 * Chooses and caches the permission guide for this device: the first vendor guide whose
 * isSupported returns true, in listed order, or else a common guide with key common.
 */
package com.dorvito.screen.recorder.main.miui;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限引导页工具类，返回当前引导页
 */

public class PermissionGuideProvider {

	private static PermissionGuide currentGuide;
	/**
	 * List order sets priority when more than one device check could pass.
	 */
	private static List<PermissionGuide> createGuides() {
		List<PermissionGuide> guides = new ArrayList<>();
		guides.add(new OppoPermissionGuide("oppo"));
		guides.add(new MeizuPermissionGuide("meizu"));
		guides.add(new MiuiPermissionGuide("xiaomi"));
		guides.add(new VivoPermissionGuide("vivo"));
		guides.add(new HuaweiPermissionGuide("huawei"));
		guides.add(new LenovoPermissionGuide("lenovo"));
		return guides;
	}

	public static PermissionGuide getCurrentGuide()
	{
		// Once a guide is set, later calls return it without rechecking.
		if (currentGuide==null){
			synchronized (PermissionGuideProvider.class){
				List<PermissionGuide> guides = createGuides();
				for (PermissionGuide guide:guides){
					if (guide.isSupported()){
						currentGuide=guide;
						break;
					}
				}
				if (currentGuide==null){
					currentGuide=new CommonPermissionGuide("common");
				}
			}
		}

		return currentGuide;
	}
}
