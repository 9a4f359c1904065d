/*
 * Prepares a servlet response to send an Excel file as a download with a UTF-8 encoded filename.
 */
package io.v.nutz.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

public class ViTool {

    /**
     * <p>设置 Excel 下载的响应头，文件名按 UTF-8 编码</p>
     */
    public static void excelResponse(HttpServletResponse response, String fileName) {
        // URLEncoder turns spaces into '+', so they are rewritten as %20; for example, "a b.xls"
        // becomes "a%20b.xls".
        String encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
        response.setContentType("application/vnd.ms-excel");
        response.setCharacterEncoding("UTF-8");
        // Headers take effect only if set before the response is committed, so this must run
        // before any body is written.
        response.setHeader("Content-Disposition", "attachment;filename=" + encoded + ";filename*=UTF-8''" + encoded);
    }
}
