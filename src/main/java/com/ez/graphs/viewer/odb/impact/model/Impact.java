/*
 * Finds the start vertices of an impact analysis in an OrientDB graph, turns the exclusion lists
 * into a set of record ids, and passes both to MGUtil.build to fill an ImpactGraph. It then writes
 * one label line per resulting node to the Writer. When an output location is given, it can also
 * store the run's parameters in a properties file. Each start vertex is wrapped in a VertexValue
 * whose context entries (offsets, sizes, program name, flags) go to the builder with it. Every
 * database access goes through runQuery or getVertex on the single graph held by the instance.
 */
package com.ez.graphs.viewer.odb.impact.model;

import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.orient.OrientElement;
import com.tinkerpop.blueprints.impls.orient.OrientExtendedGraph;
import com.tinkerpop.blueprints.impls.orient.OrientVertex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the graph and the output writer that every method shares; no state other than these two
 * fields is kept between calls.
 */
public class Impact
{
  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n"
      + "5737-B16\n" + "\ufffd\ufffd Copyright Example Corp. 2003, 2020.\n"
      + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
      + "restricted by GSA ADP Schedule Contract with Example Corp.\n\n";

  private static final Logger L = LoggerFactory.getLogger(Impact.class);
  /**
   * Program type codes as stored in the Program vertex "type" property, which makeVarValue copies
   * into the "prg type id" context entry.
   */
  public static final int PLI_PRG_TYPE = 2;
  public static final int COBOL_PRG_TYPE = 1;
  /**
   * Property names read from Variable vertices; makeVarValue copies size and memOffset into the
   * start value's context.
   */
  public static final String VARIABLE_SIZE = "size";
  public static final String VARIABLE_MEMOFFSET = "memOffset";
  public static final String VARIABLE_TYPE = "type";

  /**
   * Context keys for the impacted byte range of a variable; a start variable begins at offset 0
   * and spans its full size.
   */
  public static final String IMPACTED_SIZE = "impactedSize";
  public static final String IMPACTED_OFFSET = "impactedOffset";

  public static final String PGM_CONTEXT_RID = "pgmContextRid";

  /**
   * Edge class names used in traversals and queries over the model graph.
   */
  public static final String PROXY_FOR = "ProxyFor";
  public static final String IN_CONTEXT = "InContext";
  public static final String CONTEXT_OF = "ContextOf";

  public static final String EXECPGM = "ExecPGM";
  public static final String ACTUAL_PARAMETER = "ActualParameter";
  public static final String REDEFINES = "Redefines";
  public static final String CHILD_OF = "ChildOf";
  public static final String DATAFLOW = "DataFlow";
  public static final String HASV = "HasV";
  public static final String HASS = "HasS";

  public static final String USES = "Uses";
  public static final String USES_VAR = "UsesVar";
  public static final String USESDD = "UsesDD";
  public static final String USESAP = "UsesAP";
  public static final String STEPS = "Steps";
  public static final String MAPPED_TO = "MappedTo";

  public static final String FORMAL_PARAMDEF = "formalParamDef";

  public static final String PARAMETER_OF = "ParameterOf";
  public static final String AP_DEFINEDBY = "APDefinedBy";
  public static final String SOURCE_INFO = "SourceInfo";
  public static final String FILE_OF = "FileOf";

  public static final String VERTEX_VARIABLE = "Variable";
  public static final String VERTEX_PROGRAM = "Program";
  public static final String VERTEX_PROGRAM_PROXY = "ProgramProxy";
  public static final String VERTEX_JOB = "JCLJob";
  public static final String VERTEX_INVOKED_JOB = "InvokedJob";
  public static final String VERTEX_SQL_TABLE_PROXY = "SQLTableProxy";
  public static final String VERTEX_SQL_FIELD_PROXY = "SQLFieldProxy";
  public static final String VERTEX_ADABAS_FILE_PROXY = "AdabasFileProxy";
  public static final String VERTEX_DDNAME_PROXY = "DDNameProxy";
  public static final String VERTEX_DAL_PROXY = "DALProxy";
  public static final String VERTEX_DBI_PROXY = "DBIProxy";
  public static final String VERTEX_IDMS_SET_PROXY = "IDMSSetProxy";
  public static final String VERTEX_IDMS_RECORD_PROXY = "IDMSRecordProxy";
  public static final String VERTEX_DSNAME = "DSName";
  public static final String VERTEX_DDCard = "DDCard";
  public static final String VERTEX_MQQUEUE_PROXY = "MQQueueProxy";
  public static final String VERTEX_MQManager_PROXY = "MQManagerProxy";
  public static final String VERTEX_TRANSACTION_PROXY = "TranProxy";
  public static final String VERTEX_BMS_PROXY = "BMSProxy";
  public static final String VERTEX_IMSMOD_PROXY = "IMSModProxy";
  public static final String VERTEX_IMS_SEGMENT_PROXY = "IMSSegmentProxy";
  public static final String VERTEX_EXP_PARAM = "expParam";
  public static final String VERTEX_VAR_PARAM = "varParam";

  /**
   * Context keys attached to start values: forceTableExpand by getSQLTable, sql.tablename by
   * getSQLFieldTable, and the data-flow usage row by getFile.
   */
  public static final String SQL_TABLE_FORCE_EXPAND = "forceTableExpand";
  public static final String SQL_TABLE_NAME = "sql.tablename";
  public static final String RESOURCE_USAGE_FROM_DATA_FLOW = "resUsageInfoFromDataFlow";

  public static final String VERTEX_NATURAL_MAP_PROXY = "NaturalMapProxy";
  public static final String VERTEX_ADS_MAP_PROXY = "ADSMapProxy";
  public static final String VERTEX_TERM_OR_TRAN = "IMSMQProxy";
  public static final String VERTEX_IMS_TERM = "IMSTerminalProxy";
  public static final String PROGRAM_NAME = "programName";
  public static final String FIRST_PARENT_NAME = "variable first parent";

  public static final String RESOURCE_TYPE_DATASET = "dataset";
  public static final String RESOURCE_TYPE_DALFILE = "dalFile";
  public static final String RESOURCE_TYPE_SCREEN = "screen";
  public static final String RESOURCE_TYPE_VARIABLE = "variable";
  public static final String RESOURCE_TYPE_TABLE = "sqlTable";
  public static final String RESOURCE_TYPE_FIELD_TABLE = "sqlField";
  public static final String RESOURCE_TYPE_FILE = "file";
  public static final String RESOURCE_TYPE_COBOLPROGRAM = "cobolprogram";
  public static final String RESOURCE_TYPE_INCLUDE = "include";

  /**
   * Keys written into metadata.properties by doImpact; resource.N holds the N-th start resource,
   * counted from 0.
   */
  public static final String META_DIRECTION_FORWARD = "direction.forward";
  public static final String META_START_DATE_IMPACT = "startImpactDate";
  public static final String META_MAX_LEVEL = "max.level";
  public static final String META_RESOURCE_TYPE = "resourceType";
  public static final String META_RESOURCES_NR = "resources.nr";
  public static final String META_RESOURCE_PREFIX = "resource.";
  public static final String META_FILE = "metadata.properties";

  public static final String IS_NOT_EXPANDED_NODE_ATTRIBUTE = "node is not expanded in callgraph";

  /**
   * Context flag set on a variable start value whose "ancestor" property is nonzero.
   */
  public static final String MUST_SEARCH_ANCESTOR = "mustSearchAncestor";

  public static final String JOB_STEP_FOR_DS = "job/step";

  private OrientExtendedGraph dbg;
  private Writer writer;

  /**
   * Only stores the graph and writer; no query runs until doImpact is called.
   */
  public Impact(OrientExtendedGraph ege, Writer writer)
  {
    this.dbg = ege;
    this.writer = writer;
  }

  /**
   * Runs in this order: start values, then exclusions, then the graph build, then the node labels,
   * then optional metadata. The returned flag is exactly what MGUtil.build returns. Invalid
   * resource settings throw IllegalArgumentException from getStartValues before anything is built
   * or written. The metadata argument only controls whether the file is written; its contents are
   * not read here.
   */
  public boolean doImpact(ImpactGraph ig,
                          NodeExpander nodeExpander,
                          boolean forward,
                          int maxLevel,
                          String resType,
                          List<String> resources,
                          String program,
                          List<Integer> varIds,
                          Map<String, String> resRids,
                          boolean computePrgAndDSLvl,
                          File location,
                          HashMap<String, List<?>> exclude,
                          Properties metadata,
                          IProgressMonitor pmonitor)
  {

    // The whole 100-unit progress budget goes to the build step as a single child.
    SubMonitor monitor = SubMonitor.convert(pmonitor, 100);

    List<? extends Value> startValues = getStartValues(nodeExpander,
                                                       forward,
                                                       resType,
                                                       resources,
                                                       program,
                                                       varIds,
                                                       resRids);

    // Stays null when no exclude map is given, so the builder receives null rather than an empty
    // set.
    Set<String> excludedIds = null;
    if (exclude != null)
    {
      excludedIds = getExcludedIds(exclude);
    }
    boolean ignoreCancel = MGUtil.build(ig,
                                         startValues,
                                         excludedIds,
                                         maxLevel,
                                         nodeExpander,
                                         computePrgAndDSLvl,
                                         monitor.newChild(100));
    // both graphs number their nodes from 0 up
    Node n;
    // Walks ids 0, 1, 2 … and stops at the first id for which getNode returns null, so every node
    // up to that point is written in id order.
    for (long id = 0; (n = ig.getNode(id)) != null; id++)
    {
      write(header(n));
    }

    // The file is written only when a location is given and the caller passed no metadata. It goes
    // into the location's parent directory, so /out/impact.txt produces /out/metadata.properties.
    if (location != null && metadata == null)
    {
      // Starts from the project fields read from the Metadata class and adds the run parameters to
      // them.
      Properties m = getMetadata();
      m.setProperty(META_DIRECTION_FORWARD, String.valueOf(forward));
      m.setProperty(META_MAX_LEVEL, String.valueOf(maxLevel));
      m.setProperty(META_RESOURCE_TYPE, resType);
      m.setProperty(META_RESOURCES_NR, String.valueOf(resources.size()));
      m.setProperty(META_START_DATE_IMPACT,
                    Calendar.getInstance().getTime().toString());
      // With resources [A, B], this stores resource.0=A and resource.1=B alongside resources.nr=2.
      for (int i = 0; i < resources.size(); i++)
      {
        m.setProperty(META_RESOURCE_PREFIX + i, resources.get(i));
      }
      // try-with-resources closes the stream. A write failure is only logged, so the build result
      // is still returned.
      try (FileOutputStream out = new FileOutputStream(new File(location.getParent(), META_FILE)))
      {
        m.store(out, "");
      }
      catch (Exception e)
      {
        L.error("cannot write model metadata {}", e);
      }
    }
    return ignoreCancel;
  }

  /**
   * builds the label text of a node
   */
  private String header(Node n)
  {
    StringBuilder sb = new StringBuilder();
    Value vv = n.value();
    if (vv instanceof VertexValue)
    {
      Vertex v = ((VertexValue) vv).asVertex(dbg);
      String type = v.getProperty("@class");
      sb.append(vv);
      if (type.equals(VERTEX_ADABAS_FILE_PROXY))
      {
        sb.append(":");
        // Takes the database name from the first outgoing FileOf vertex, so the label reads
        // name:db(AdabasFileProxy). At least one such edge must exist, because next() on an empty
        // iterator throws NoSuchElementException.
        Vertex dbVertex = v.getVertices(Direction.OUT, FILE_OF)
                           .iterator()
                           .next();
        String dbName = dbVertex.getProperty("name");
        sb.append(dbName);
        sb.append("(").append(type).append(")");

      }
      else if (!type.equals(VERTEX_VARIABLE))
      {
        sb.append("(").append(type).append(")");
      }
    }
    else
    {
      sb.append(vv);
    }
    return sb.toString();
  }

  /**
   *
   * @param program -- filter for resType == variable
   * @param varIds filter for resType == variable
   * @return List<VertexValue>
   */
  private List<VertexValue> getStartValues(NodeExpander expander,
                                           boolean forward,
                                           String resType,
                                           List<String> resources,
                                           String program,
                                           List<Integer> varIds,
                                           Map<String, String> resRids)
  {
    List<VertexValue> ret = new LinkedList<>();
    if (!RESOURCE_TYPE_VARIABLE.equals(resType))
    {
      for (String r : resources)
      {

        if (RESOURCE_TYPE_TABLE.equals(resType))
        {
          if (r == null || r.isEmpty())
          {
            throw new IllegalArgumentException("config file needs impact.resource.name keys when impact.resource.type=sqlTable");
          }
          ret.addAll(getSQLTable(r));
        }
        else if (RESOURCE_TYPE_FIELD_TABLE.equals(resType))
        {
          if (r == null || r.isEmpty())
          {
            throw new IllegalArgumentException("config file needs impact.resource.name keys when impact.resource.type=sqlField");
          }
          // Takes the first two colon-separated parts, so "EMP:SALARY" gives table EMP and field
          // SALARY, and "A:B:C" gives A and B. "EMP:" yields only one part after split drops the
          // trailing empty string, so it throws.
          String[] vals = r.split(":");
          String table = null;
          String field = null;
          if (vals.length >= 2)
          {
            table = vals[0].trim().isEmpty() ? null : vals[0].trim();
            field = vals[1].trim().isEmpty() ? null : vals[1].trim();
          }
          if (table == null || field == null)
            throw new IllegalArgumentException("sql field must be specified as: <tableName>:<fieldName>");
          ret.addAll(getSQLFieldTable(table, field));
        }
        else if (RESOURCE_TYPE_FILE.equals(resType))
        {
          // File usage is looked up inside one program, so the program name is required as well as
          // the file name.
          if (program == null || r == null || r.isEmpty())
          {
            throw new IllegalArgumentException("config file needs impact.program, impact.resource.name keys when impact.resource.type=file");
          }
          ret.addAll(getFile(program, r));
        }
        else if (RESOURCE_TYPE_DATASET.equals(resType))
        {
          if (r == null || r.isEmpty())
          {
            throw new IllegalArgumentException("config file needs impact.resource.name keys when impact.resource.type=dataset");
          }
          // datasets in Job/proc
          ret.addAll(getDSInJob(forward, "DSName", "dsid", makedsid(r)));
        }
        else if (RESOURCE_TYPE_DALFILE.equals(resType))
        {
          if (r == null || r.isEmpty())
          {
            throw new IllegalArgumentException("config file needs impact.resource.name keys when impact.resource.type=dal");
          }
          // When the caller supplies a record id for this name, it is used directly and the name
          // query is skipped.
          String dalrid = resRids == null ? null : resRids.get(r);
          ret.addAll(getDALFiles(r, VERTEX_DAL_PROXY, dalrid));
        }
        else if (RESOURCE_TYPE_SCREEN.equals(resType))
        {
          if (r == null || r.isEmpty())
          {
            throw new IllegalArgumentException("config file needs impact.resource.name keys when impact.resource.type=bmsproxy");
          }
          // Screens are resolved only by record id; without an entry in resRids, nothing is added
          // for this name.
          String bmsProxyRid = resRids == null ? null : resRids.get(r);
          ret.addAll(getScreens(r, VERTEX_DAL_PROXY, bmsProxyRid));
        }
        else if (RESOURCE_TYPE_COBOLPROGRAM.equals(resType))
        {
          if (r == null || r.isEmpty())
          {
            throw new IllegalArgumentException("config file needs impact.resource.name keys when impact.resource.type=cobolprogram");
          }
          // Programs are matched on their sid property rather than their name.
          ret.addAll(getResource(VERTEX_PROGRAM, "sid", r));
        }
        else if (RESOURCE_TYPE_INCLUDE.equals(resType))
        {
          if (r == null || r.isEmpty())
          {
            throw new IllegalArgumentException("config file needs impact.resource.name keys when impact.resource.type=include");
          }
          // programs or includes
          ret.addAll(getResource("Path", null, r));
        }
        else
        {
          throw new IllegalArgumentException("unhandled resource type: " +
              resType);
        }
      }
    }
    else
    {
      // The resource list must be present even when variables are selected by sid.
      if (resources == null)
      {
        throw new IllegalArgumentException("config file needs impact.program, impact.resource.name keys when impact.resource.type=variable");
      }
      if (program == null && varIds == null)
      {
        L.debug("search variable for all programs");
      }
      // When sids are given they take precedence, and the resource names and program are not used.
      if (varIds == null)
      {

        for (String r : resources)
        {
          // With a null program, getVariable matches the name in every program.
          ret.addAll(getVariable(expander, r, program));
        }
      }
      else
      {
        ret.addAll(getVariable(expander, varIds));
      }
    }
    return ret;

  }

  /**
   * Turns member notation into the dsid form used by DSName vertices, for example "A.B(MEM)"
   * becomes "A.B|MEM". The conversion only happens when the name contains '(' and ends with ')',
   * so "A(B" stays unchanged.
   */
  private String makedsid(String r)
  {
    if (r.contains("(") && r.endsWith(")"))
    {
      r = r.replace("(", "|");
      r = r.replace(")", "");
    }
    return r;
  }

  /**
   *
   * @param proxyType used as class parameter in query
   */
  private List<VertexValue> getResource(String proxyType,
                                        String property,
                                        String name)
  {
    List<VertexValue> ret = new LinkedList<>();
    if (property == null)
    {
      property = "name";
    }
    String query = "select @rid as prid from " + proxyType + " where " +
        property + " = ?";
    Iterable<OrientVertex> ible = runQuery(query, name);

    for (OrientVertex vertex : ible)
    {
      OrientVertex v = vertex.getProperty("prid");
      VertexValue vv = new VertexValue(v);
      ret.add(vv);
    }

    return ret;
  }

  /**
   * Without a known record id, every DALProxy with the given name is queried, and each string rid
   * is loaded through getVertex. With a record id, exactly one value is returned.
   */
  private List<VertexValue> getDALFiles(String name,
                                        String proxyType,
                                        String drid)
  {
    List<VertexValue> ret = new LinkedList<>();
    if (drid == null)
    {
      String drq = "select @RID.asString() as dalrid from " + proxyType +
          " where name = ?";
      Iterable<Vertex> ible = runQuery(drq, name);
      for (Vertex v : ible)
      {
        String dalRid = v.getProperty("dalrid");
        OrientVertex dalV = (OrientVertex) dbg.getVertex(dalRid);
        VertexValue vv = new VertexValue(dalV);
        ret.add(vv);
      }
    }
    else
    {
      OrientVertex dalV = (OrientVertex) dbg.getVertex(drid);
      VertexValue vv = new VertexValue(dalV);
      ret.add(vv);
    }
    return ret;
  }

  /**
   * Returns one value for the given record id, or an empty list when no id is known.
   */
  private List<VertexValue> getScreens(String name,
                                       String proxyType,
                                       String bmsProxyRid)
  {
    List<VertexValue> ret = new LinkedList<>();
    if (bmsProxyRid != null)
    {
      OrientVertex screenV = (OrientVertex) dbg.getVertex(bmsProxyRid);
      VertexValue vv = new VertexValue(screenV);
      ret.add(vv);
    }
    return ret;
  }

  /**
   * For each DSName whose property matches, $a holds the job steps that reach it through MappedTo
   * and then UsesDD. Rows are sorted by the first step's ordinal position, ascending for forward
   * analysis and descending for backward. The first step's record id is attached as "stepVertexId"
   * context.
   */
  private List<VertexValue> getDSInJob(boolean fwd,
                                       String proxyType,
                                       String property,
                                       String name)
  {
    List<VertexValue> ret = new LinkedList<>();
    if (property == null)
    {
      property = "name";
    }
    String query = "select @rid.asString() as drid, " +
        "$a.in('Steps').sid[0] as jsid, $a.@rid[0].asString() as steprid, $a.ordinalNumInJob[0] as stepPos " +
        "from " + proxyType + "\n" +
        " let $a = in('MappedTo').in('UsesDD') \n" +
        " where " + property + " = ?" +
        " order by stepPos " + (fwd ? "ASC" : "DESC");

    Iterable<Vertex> ible = runQuery(query, name);

    for (Vertex v : ible)
    {
      String ridStr = v.getProperty("drid");
      OrientVertex dsV = (OrientVertex) dbg.getVertex(ridStr);
      VertexValue vv = new VertexValue(dsV);
      vv.addContext("stepVertexId", v.getProperty("steprid"));
      ret.add(vv);
    }
    return ret;
  }

  /**
   * Every matching table is marked with forceTableExpand=true in its context.
   */
  private List<VertexValue> getSQLTable(String name)
  {
    List<VertexValue> ret = new LinkedList<>();
    String query = "select @rid.asString() as trid from " +
        VERTEX_SQL_TABLE_PROXY + " where name = ?";
    Iterable<Vertex> ible = runQuery(query, name);
    for (Vertex v : ible)
    {
      String trid = v.getProperty("trid");
      OrientVertex tv = (OrientVertex) dbg.getVertex(trid);
      VertexValue vv = new VertexValue(tv);
      vv.addContext(SQL_TABLE_FORCE_EXPAND, true);
      ret.add(vv);
    }
    return ret;
  }

  /**
   * Wraps the vertex at the given record id in a one-element list.
   */
  private List<VertexValue> getProgramOrInclude(String orid)
  {
    List<VertexValue> ret = new LinkedList<>();
    OrientVertex prgOrIncV = (OrientVertex) dbg.getVertex(orid);
    VertexValue vv = new VertexValue(prgOrIncV);
    ret.add(vv);
    return ret;
  }

  /**
   * The field name is embedded as a quoted literal because it sits inside the in('FieldOf')
   * filter, while the table name is bound as a parameter. Each matching table row yields the rid
   * of its field, and the table name is kept as context.
   */
  private List<VertexValue> getSQLFieldTable(String table, String field)
  {
    List<VertexValue> ret = new LinkedList<>();
    String query = "select in('FieldOf')[name=" + literal(field) +
        "].@rid.asString() as ftrid " +
        " from " + VERTEX_SQL_TABLE_PROXY + " where name = ?";
    Iterable<Vertex> ible = runQuery(query, table);

    for (Vertex v : ible)
    {
      String ftrid = v.getProperty("ftrid");
      OrientVertex ftv = (OrientVertex) dbg.getVertex(ftrid);
      VertexValue vv = new VertexValue(ftv);
      vv.addContext(SQL_TABLE_NAME, table);
      ret.add(vv);
    }
    return ret;
  }

  /**
   * For the named program, collects the distinct ResourceLink targets of every statement that uses
   * the file. The set arrives as text such as "[#12:3, #12:7]", so the brackets are stripped and
   * the rest is split on ", ". Text of length 2 or less, such as "[]", means no proxies. Each
   * proxy carries the program row as data-flow usage context.
   */
  private List<VertexValue> getFile(String program, String file)
  {
    String query = "select set(out('HasS').out('UsesFile')[name = " +
        literal(file) + "].out('ResourceLink').@rid)" +
        ".asString() as proxies" + " from Program where name = ?";

    List<VertexValue> ret = new LinkedList<>();
    Iterable<OrientVertex> ible = runQuery(query, program);

    for (OrientVertex v : ible)
    {
      String proxies = v.getProperty("proxies");
      if (proxies.length() > 2)
      {
        proxies = proxies.substring(1, proxies.length() - 1);
        String[] pRids = proxies.split(", ");
        for (String proxyRid : pRids)
        {
          OrientVertex proxy = (OrientVertex) dbg.getVertex(proxyRid);
          VertexValue vv = new VertexValue(proxy);
          vv.addContext(RESOURCE_USAGE_FROM_DATA_FLOW, v);
          ret.add(vv);
        }
      }
    }
    return ret;
  }

  /**
   * Reads only the first Metadata row; the break ignores any further rows. With no rows, the
   * returned Properties is empty.
   */
  private Properties getMetadata()
  {
    Properties p = new Properties();
    String query = "select prjName, prjVersion, prjAvatar from Metadata";
    Iterable<OrientVertex> ible = runQuery(query, (String[]) null);
    for (OrientVertex v : ible)
    {
      p.put("prjName", v.getProperty("prjName"));
      p.put("prjVersion", v.getProperty("prjVersion").toString());
      p.put("prjAvatar", v.getProperty("prjAvatar"));
      break;
    }
    return p;
  }

  /**
   * Looks up a variable by name either across all programs or within one named program. Each
   * result is built by makeVarValue with its owning program's name, type and record id.
   */
  private List<VertexValue> getVariable(NodeExpander expander,
                                        String var,
                                        String program)
  {
    List<VertexValue> ret = new LinkedList<>();

    if (program == null)
    {
      // $p is the record id of the first program linked to the variable through HasV. Each row
      // therefore gives that program's name, type and rid with the variable's rid.
      String query = "select  $p.name as pname, $p.type as ptype, $p.asString() as prid, " +
          "@rid.asString() as vrid " +
          "from Variable \n" + "let $p = in('HasV').@rid[0] \n " +
          " where name = ? ";
      Iterable<OrientVertex> ible = runQuery(query, var);
      for (OrientVertex v : ible)
      {
        String prgRid = v.getProperty("prid");
        // Each row reassigns program, so every variable found is tagged with its own program's
        // name.
        program = v.getProperty("pname");
        Integer pType = v.getProperty("ptype");

        OrientVertex varV = (OrientVertex) dbg.getVertex(v.getProperty("vrid"));
        VertexValue vv = makeVarValue(expander, dbg, program, pType, varV, prgRid);
        ret.add(vv);
      }
      return ret;
    }

    // For each program with this name, selects the rid of its HasV child with the variable name.
    String query = "select @rid.asString() as prid, type as ptype, out('HasV')[name = " +
        literal(var) + "].@rid.asString() as vrid from Program where name = ?";
    Iterable<OrientVertex> ible = runQuery(query, program);
    for (OrientVertex v : ible)
    {
      OrientVertex varV = (OrientVertex) dbg.getVertex(v.getProperty("vrid"));
      // Programs without a vertex for that rid are skipped rather than added.
      if (varV == null)
      {
        continue;
      }
      String prid = v.getProperty("prid");
      Integer ptype = v.getProperty("ptype");
      VertexValue vv = makeVarValue(expander, dbg, program, ptype, varV, prid);

      if ((Integer) varV.getProperty("ancestor") != 0)
      {
        vv.addContext(MUST_SEARCH_ANCESTOR, Boolean.TRUE);
      }

      if (expander.isParameter(varV))
        vv.addContext("impactedInSubprogram", Boolean.TRUE);

      ret.add(vv);
    }
    return ret;
  }

  /**
   * The sid list is embedded through List.toString, so ids [1, 2] produce "sid in [1, 2]"; the
   * values are integers and need no quoting. Program details come from the first HasV parent, as
   * in the name-based lookup.
   */
  private List<VertexValue> getVariable(NodeExpander expander, List<Integer> varIds)
  {
    List<VertexValue> ret = new LinkedList<>();
    L.debug("start impact using variable ids");
    String query = "select $p.name as pname, $p.type as ptype, $p.asString() as prid, " +
        "@rid.asString() as vrid from Variable \n" + "let $p = in('HasV').@rid[0] \n " +
        " where sid in " + varIds;
    Iterable<OrientVertex> ible = runQuery(query);

    for (OrientVertex v : ible)
    {
      String prgRid = v.getProperty("prid");
      String program = v.getProperty("pname");
      Integer pType = v.getProperty("ptype");

      OrientVertex varV = (OrientVertex) dbg.getVertex(v.getProperty("vrid"));

      VertexValue vv = makeVarValue(expander, dbg, program, pType, varV, prgRid);
      ret.add(vv);
    }
    return ret;
  }

  /**
   * create a impactedVertex object as a VertexValue with the inner vertex being
   * a Variable
   *
   * @param odbg type OrientExtendedGraph, the graph
   * @param program type String, the program name which contains the variable
   * @param pType type Integer, to identify between Cobol - 1 and Pli - 2
   * @param vt type OrientVertex, the variable vertex
   * @param prgRid type String, the record id of the variable container
   * @return the impacted vertex as VertexValue type
   *
   */
  public static VertexValue makeVarValue(NodeExpander expander,
                                         OrientExtendedGraph odbg,
                                         String program,
                                         Integer pType,
                                         OrientVertex vt,
                                         String prgRid)
  {
    VertexValue vv = new VertexValue(vt);
    vv.addContext(IMPACTED_OFFSET, 0);
    vv.addContext(IMPACTED_SIZE, vt.getProperty(VARIABLE_SIZE));
    vv.addContext(VARIABLE_MEMOFFSET, vt.getProperty(VARIABLE_MEMOFFSET));
    vv.addContext(PROGRAM_NAME, program);
    vv.addContext("prg type id", pType);
    vv.addContext("prog_vertex_id", prgRid);
    vv.addContext("var_sid", vt.getProperty("sid"));
    // Unboxes the ancestor property, so a Variable vertex must have a non-null "ancestor" value.
    if ((Integer) vt.getProperty("ancestor") != 0)
    {
      vv.addContext(MUST_SEARCH_ANCESTOR, Boolean.TRUE);
    }

    vv.addContext(FIRST_PARENT_NAME, getFirstParentName(odbg, vt));
    if (expander.isParameter(vt))
      vv.addContext("impactedInSubprogram", Boolean.TRUE);

    return vv;
  }

  /**
   * Returns null for a top-level variable (ancestor 0 or less). Otherwise it follows ChildOf edges
   * outward and returns the name of the first vertex reached whose ancestor is 0. The start vertex
   * itself has ancestor above 0, so it is never returned. When no such vertex is found, a warning
   * is logged and null is returned.
   */
  public static String getFirstParentName(OrientExtendedGraph odbg,
                                          Vertex vt)
  {
    Integer ancestorId = vt.getProperty("ancestor");

    if (ancestorId > 0)
    {
      String query = "select name from ( traverse out('ChildOf') from " +
          vt.getId() + " ) where ancestor = 0";
      Iterable<OrientElement> ret = odbg.command(new OCommandSQL(query))
                                        .execute();
      Iterator<OrientElement> resIt = ret.iterator();
      if (resIt.hasNext())
      {
        OrientElement result = resIt.next();
        return result.getProperty("name");
      }
      L.warn("not found ancestor having id " + ancestorId);
    }
    return null;
  }

  /**
   * Appends a newline to every string. An IOException is logged and swallowed, so output continues
   * with the next line.
   */
  private final void write(String str)
  {
    try
    {
      writer.write(str + '\n');
    }
    catch (IOException ex)
    {
      L.error("while writting data: ", ex);
    }
  }

  /**
   * Quotes a value for embedding in SQL text. Backslashes are doubled before quotes are escaped,
   * so the backslashes added for quotes are not doubled again: O'Neil becomes 'O\'Neil'. A null
   * value becomes 'null' through String.valueOf.
   */
  private static String literal(String value)
  {
    String s = String.valueOf(value);
    return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
  }

  /**
   * Binds params positionally to the ? markers. Passing no params, or a null array, runs the query
   * with no bound values.
   */
  public <T> Iterable<T> runQuery(String query, String... params)
  {
    return dbg.command(new OCommandSQL(query)).execute(params);
  }

  // Collect the record ids of the excluded resources
  private Set<String> getExcludedIds(HashMap<String, List<?>> exclude)
  {
    Set<String> excludedIds = new HashSet<String>();
    if (exclude.get("dataset") != null)
    {
      // get the datasets excluded
      for (Map<String, String> dataset : (ArrayList<Map<String, String>>) exclude.get("dataset"))
      {
        String datasetQuery = "select @RID.asString() as drid from " +
            VERTEX_DSNAME + " where dsid = ?";
        Iterable<OrientVertex> ible = runQuery(datasetQuery, dataset.get("dataset"));
        for (OrientVertex v : ible)
        {
          excludedIds.add(v.getProperty("drid"));
        }
      }
    }
    if (exclude.get("dalfile") != null)
    {
      // get the Dalfiles excluded
      for (Map<String, String> dalfile : (ArrayList<Map<String, String>>) exclude.get("dalfile"))
      {
        String dalfileQuery = "select @RID.asString() as dalrid from " +
            VERTEX_DAL_PROXY + " where name = ?";
        Iterable<OrientVertex> ible = runQuery(dalfileQuery, dalfile.get("dalfile"));
        for (OrientVertex v : ible)
        {
          excludedIds.add(v.getProperty("dalrid"));
        }
      }
    }
    if (exclude.get("sqltable") != null)
    {
      // get the Sql tables excluded
      for (Map<String, String> sqltable : (ArrayList<Map<String, String>>) exclude.get("sqltable"))
      {
        String sqltableQuery = "select @RID.asString() as trid from " +
            VERTEX_SQL_TABLE_PROXY +
            " where name = ?";
        Iterable<OrientVertex> ible = runQuery(sqltableQuery, sqltable.get("sqltable"));
        for (OrientVertex v : ible)
        {
          excludedIds.add(v.getProperty("trid"));
        }
      }
    }
    if (exclude.get("sqlfield") != null)
    {
      // get the sql fields excluded
      for (Map<String, String> sqlfield : (ArrayList<Map<String, String>>) exclude.get("sqlfield"))
      {
        String sqlfieldQuery = "select @RID.asString() as frid from " +
            VERTEX_SQL_FIELD_PROXY + " where name = ? and tableName = ?";
        Iterable<OrientVertex> ible = runQuery(sqlfieldQuery,
                                               sqlfield.get("sqlfield"),
                                               sqlfield.get("sqltable"));
        for (OrientVertex v : ible)
        {
          excludedIds.add(v.getProperty("frid"));
        }
      }
    }
    if (exclude.get("variable") != null)
    {
      // get the variables excluded
      for (Map<String, String> variable : (ArrayList<Map<String, String>>) exclude.get("variable"))
      {
        Iterable<OrientVertex> ible = null;
        // Variable entries must contain non-null "program" and "forefather" values, since isEmpty
        // is called on both. The four combinations of empty and non-empty values choose the query.
        if (!variable.get("program").isEmpty())
        {
          if (!variable.get("forefather").isEmpty())
          {
            // Starts from the named variable in the named program, follows ChildOf edges outward,
            // and keeps the visited vertices whose name equals the forefather. Those vertices' ids
            // are excluded.
            String variableQuery = "select @rid.asString() as rid from ( traverse out('ChildOf') "
                + " from (select @rid from Variable where in('HasV')[0].name=" +
                literal(variable.get("program")) + " " +
                " and name=" + literal(variable.get("variable")) + " )) where name=" +
                literal(variable.get("forefather"));
            ible = runQuery(variableQuery);
            for (OrientVertex vertex : ible)
            {
              excludedIds.add(vertex.getProperty("rid"));
            }
          }
          else
          {
            // Filters the program's HasV children by name. Programs without such a child give a
            // null rid, which the null check below drops.
            String variableQuery = "select out('HasV')[name=" + literal(variable.get("variable")) +
                "]";
            variableQuery += ".@RID.asString() as prid from Program where name = ?";

            ible = runQuery(variableQuery, variable.get("program"));

            for (OrientVertex vertex : ible)
            {
              String record = vertex.getProperty("prid");
              if (record != null)
              {
                excludedIds.add(record);
              }
            }
          }
        }
        else
        {
          if (!variable.get("forefather").isEmpty())
          {
            // Same as the program-scoped traversal, but it starts from every variable with this
            // name in any program.
            String variableQuery = "select  @rid.asString() as vrid from ( traverse out('ChildOf') "
                + " from (select @rid from Variable where name=" + literal(variable.get("variable")) + " "
                + ")) " + " where name=" + literal(variable.get("forefather"));
            ible = runQuery(variableQuery);
            for (OrientVertex vertex : ible)
            {
              excludedIds.add(vertex.getProperty("vrid"));
            }
          }
          else
          {
            String variableQuery = "select @RID.asString() as vrid from " +
                "Variable where name = ?";

            ible = runQuery(variableQuery, variable.get("variable"));
            for (OrientVertex vertex : ible)
            {
              excludedIds.add(vertex.getProperty("vrid"));
            }
          }
        }

      }
    }
    if (exclude.get("bmsproxy") != null)
    {
      // get the BMS proxies excluded
      for (Map<String, String> bmsproxy : (ArrayList<Map<String, String>>) exclude.get("bmsproxy"))
      {
        String bmsproxyQuery = "select @RID.asString() as trid from " +
            VERTEX_BMS_PROXY + " where name = ?";
        // The mapset is optional; when present it narrows the match to proxies with that mapSet as
        // a second bound parameter.
        String[] params = new String[] { bmsproxy.get("bmsproxy") };
        if (bmsproxy.get("mapset") != null)
        {
          bmsproxyQuery += " and mapSet = ?";
          params = new String[] { bmsproxy.get("bmsproxy"), bmsproxy.get("mapset") };
        }
        Iterable<OrientVertex> ible = runQuery(bmsproxyQuery, params);
        for (OrientVertex v : ible)
        {
          excludedIds.add(v.getProperty("trid"));
        }
      }
    }
    return excludedIds;
  }

}
