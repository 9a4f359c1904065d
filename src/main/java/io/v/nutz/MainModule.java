package io.v.nutz;

import org.beetl.ext.nutz.BeetlViewMaker;
import org.nutz.mvc.annotation.ChainBy;
import org.nutz.mvc.annotation.Encoding;
import org.nutz.mvc.annotation.IocBy;
import org.nutz.mvc.annotation.Localization;
import org.nutz.mvc.annotation.Modules;
import org.nutz.mvc.annotation.SetupBy;
import org.nutz.mvc.annotation.Views;

/**
 * <p>Nutz 主模块：扫描 io.v.nutz，由注解与 ioc/ 下的配置构建 Ioc</p>
 */
@Modules(packages = "io.v.nutz", scanPackage = true)
@IocBy(args = {"*js", "ioc/", "*anno", "io.v.nutz", "*tx", "*jedis", "*quartz"})
@ChainBy(args = "chain.js")
@Views(BeetlViewMaker.class)
@SetupBy(MainSetup.class)
@Encoding(input = "UTF-8", output = "UTF-8")
public class MainModule {
}
