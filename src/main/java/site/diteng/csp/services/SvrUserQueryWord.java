/*
 * Ranks the search words of the signed-in corp's users by how often they were used and gives the
 * first five.
 */
package site.diteng.csp.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiUserQueryWord;

/** The words the corp's users search the menus with, one row per search (table csp_user_query_word). */
@Component
public class SvrUserQueryWord implements ApiUserQueryWord {

    @Override
    public DataSet searchMenuTop5(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select query_word_,count(*) as sum_ from %s", "csp_user_query_word");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).build();
        // Counts the rows per word. Words with equal counts are ordered by the word itself, so the
        // cut at five is the same on every call.
        query.add("group by query_word_ order by sum_ desc,query_word_");
        query.setMaximum(5);
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
