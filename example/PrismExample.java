/*
 * Drives a PrismClient from start to finish against a server on the port given as the first
 * argument. It switches to edit mode, clears the stored queries and adds three numbered queries.
 * It then switches to work mode and runs two documents, first one at a time and then as a list,
 * printing the matched query ids. Last it asks for a five-word cloud over the two texts and calls
 * destroy. Queries are only added while in edit mode, and documents only run after the switch to
 * work mode.
 */
import cn.syveto.search.core.doc.Doc;
import cn.syveto.search.core.query.request.SamplingRequest;
import cn.syveto.search.core.query.request.SubCrit;
import cn.syveto.search.core.query.response.DmkWord;
import cn.syveto.search.prism.PrismClient;
import cn.syveto.search.prism.conf.PrismConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Adds queries to PRISM, runs documents through it and asks for a word cloud.
 * Run: java -cp "target/classes:target/lib/*" example/PrismExample.java <port>
 */
public class PrismExample {

	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		// args[0] is required; PrismConfig(Properties) lays it over the defaults from
		// prism.properties, so only the port changes.
		p.setProperty("system.net.sock.query.port", args[0]);
		PrismClient client = new PrismClient(new PrismConfig(p));
		client.changeToEditMode();
		client.clearAllQuerys();

		SamplingRequest apple = new SamplingRequest(client);
		apple.createCriteria().andWord("ti", "apple");
		client.addQuery(apple, 1);

		SamplingRequest fruit = new SamplingRequest(client);
		fruit.createCriteria().andWord("ti", "pear").andWord("au", "tom");
		client.addQuery(fruit, 2);

		// (ti:apple OR ti:plum) AND NOT ti:pie
		SamplingRequest noPie = new SamplingRequest(client);
		SubCrit plum = noPie.createSubCrit();
		plum.andWord("ti", "plum");
		noPie.createCriteria().andWord("ti", "apple");
		noPie.or(plum);
		SubCrit pie = noPie.createSubCrit();
		pie.andWord("ti", "pie");
		noPie.andNot(pie);
		client.addQuery(noPie, 3);
		System.out.println("query 3: " + noPie);

		client.changeToWorkMode();
		client.whichMode();
		System.out.println("mode: " + client.getMode() + ", queries: " + client.getTotalQuerys());

		String t1 = "an apple pie and a pear", t2 = "plum and pear jam";
		Doc d1 = new Doc(client).addField("ti", t1).addField("au", "tom");
		Doc d2 = new Doc(client).addField("ti", t2).addField("au", "ann");
		System.out.println("doc 1 matches " + Arrays.toString(client.docRun(d1).getQueryIDs()));
		System.out.println("doc 2 matches " + Arrays.toString(client.docRun(d2).getQueryIDs()));
		// The loop prints entry i as document i + 1, pairing the list with the order d1, d2 was
		// given in.
		List<int[]> ids = client.docRun(Arrays.asList(d1, d2)).getQueryIDs();
		for (int i = 0; i < ids.size(); i++) {
			System.out.println("list doc " + (i + 1) + " matches " + Arrays.toString(ids.get(i)));
		}

		for (DmkWord w : client.wordcloud(Arrays.asList(t1, t2), 5).getWords()) {
			System.out.println(w);
		}
		client.destroy();
	}
}
