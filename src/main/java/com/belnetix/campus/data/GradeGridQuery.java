/*
 * Supplies JavaScript for collecting every grade row from the #tabGrid jqGrid, plus a check on the
 * stored result. triggerJs runs first and installs shared state on window. readJs is then polled
 * and returns rows only after that state reports done. complete compares the stored records count
 * with the expected one.
 */
package com.belnetix.campus.data;

import org.json.JSONObject;

/** 教务成绩表 jqGrid 查询的触发、读取与完成判定。 */
public final class GradeGridQuery {
    private GradeGridQuery() {}

    /** 结果 JSON 的 records 等于期望条数才算完成；期望条数不为正或解析失败返回 false。 */
    public static boolean complete(String storedResultRecords, int expectedRecords) {
        // A non-positive expectation never completes, so an empty result is not taken as finished.
        if (expectedRecords <= 0) return false;
        try {
            return new JSONObject(storedResultRecords).getInt("records") == expectedRecords;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * 读取 #tabGrid 中本次查询的全部行：须已完成、每页 500、第 1 页、不分页且未按学年/学期过滤，
     * 行数也必须等于 records；未完成或不符返回空串。
     */
    public static String readJs() {
        // The row count must equal records, and records may not exceed 500, so a larger table
        // always yields an empty string rather than a partial list. Each row is the trimmed cell
        // texts in display order.
        return "(function(){try{var s=window.__tangliGradeQuery,$=window.jQuery,g=$&&$('#tabGrid');"
                + "if(!s||!s.done||s.failed||!g||!g.length)return '';var t=g[0],p=t.p;"
                + "if(!p||(t.grid&&t.grid.hDiv.loading)||Number(p.rowNum)!==500||Number(p.page)!==1||Number(p.lastpage)>1||!p.postData||p.postData.xnm||p.postData.xqm)return '';"
                + "var n=Number(p.records);if(!isFinite(n)||n<=0||n>500)return '';"
                + "var rows=[],rs=t.querySelectorAll('tr.jqgrow');if(rs.length!==n)return '';"
                + "for(var i=0;i<rs.length;i++){var row=[],cs=rs[i].cells;for(var c=0;c<cs.length;c++)row.push((cs[c].innerText||'').trim());rows.push(row);}"
                + "return JSON.stringify({rows:rows,records:n});}catch(e){return '';}})()";
    }

    /**
     * 清空学年/学期条件并点击查询；首次加载完成后以每页 500 条从第 1 页重载，再次完成后标记 done。
     * 返回 WAIT / CLICKED / ERR。
     */
    public static String triggerJs() {
        // WAIT means jQuery, the grid or the search button is not ready, or a load is running, so
        // the caller retries. Each call replaces the state and rebinds the handlers under one
        // namespace, so repeated calls don't stack handlers. A load error sets failed, which stops
        // the reload and keeps readJs returning empty.
        return "(function(){try{var $=window.jQuery,g=$&&$('#tabGrid');if(!g||!g.length||!g.jqGrid)return 'WAIT';var t=g[0];if(t.grid&&t.grid.hDiv.loading)return 'WAIT';"
                + "var s={done:false,phase:0};window.__tangliGradeQuery=s;g.off('.tangliGrades');"
                + "g.on('jqGridBeforeRequest.tangliGrades',function(){s.done=false;});"
                + "g.on('jqGridLoadError.tangliGrades',function(){s.done=false;s.failed=true;});"
                + "g.on('jqGridLoadComplete.tangliGrades',function(){if(s.failed)return;if(s.phase===0){s.phase=1;setTimeout(function(){g.jqGrid('setGridParam',{rowNum:500,page:1});g.trigger('reloadGrid');},0);}else{s.done=true;}});"
                + "var y=document.getElementById('xnm'),q=document.getElementById('xqm');if(y)y.value='';if(q)q.value='';g.jqGrid('setGridParam',{rowNum:500,page:1});"
                + "var b=document.getElementById('search_go');if(!b)return 'WAIT';b.click();return 'CLICKED';}catch(e){return 'ERR';}})()";
    }
}
