/*
 * Keeps timing statistics for one named audit item: call count, total cost and largest single
 * cost, checked against a CostThreshold. Each recorded cost goes through checkCost. When detail
 * logging is on, checkCost counts call paths by the hash of the current stack and stores trimmed
 * stacks and parameters for paths seen at least outTimes times. getWarnning turns exceeded limits
 * and the most frequent paths into a message. throwTrace reports that message and may throw
 * OverCostException. A non-blocking flag guards the maps, so the item must only be used from one
 * thread at a time.
 */
package kd.bos.audit;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bundle.Resources;
import kd.bos.util.DisCardUtil;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 各项监控数据
 * 格式: name(String)=times(int),costs(long),maxCost(long),warnnigImmediately(boolean),throwException(boolean)
 *
 */
public class CostItem implements Serializable {
    private static final long serialVersionUID=7537492392512314687L;
    private final static Logger log= LoggerFactory.getLogger(CostItem.class);
    /**
     * Six groups: name, three signed integers, two free fields; "load=10,500,200,true,false" gives
     * name "load", 10, 500, 200, "true", "false".
     */
    private static Pattern pattern=Pattern.compile("(.+)\\=(-?\\d+)\\,(-?\\d+)\\,(-?\\d+),(.+),(.+)"); //符合要求的正则格式
    private String name;
    private int times=0;
    private long costs=0L;
    private long maxCost=0L;
    /**
     * Read once per instance at construction; a non-numeric property makes the constructor throw
     * NumberFormatException. A call path's stack and parameters are stored only after it has been
     * seen this many times.
     */
    private int outTimes = Integer.parseInt(System.getProperty("audit.out.times","1"));
    /**
     * Upper bound on how many call paths getWarnningInfo ranks into a warning.
     */
    private int outTop=Integer.parseInt(System.getProperty("audit.out.topsize","10"));
    /**
     * Number of stack frames copied into the short text kept in outParamsMap.
     */
    private int simpleTop=Integer.parseInt(System.getProperty("audit.out.simpletopsize","5")); //自定义简略的输出
    /**
     * All three maps are keyed by the stack hash string; countMap counts every path, the other two
     * hold text only for paths that reached outTimes.
     */
    private TreeMap<String,Integer> countMap=new TreeMap<>();
    private TreeMap<String,String> outParamsMap = new TreeMap<>();
    private TreeMap<String,String> outStackMsgMap = new TreeMap<>();
    private CostThreshold ct; //阈值
    //当多线程同时访问当前对象时锁住对象(开发者需注意及时修改流程保证所有的cost在同一线程里产生)
    private AtomicBoolean locking=new AtomicBoolean();
    /**
     * Holds a stack dump of the current lock holder, logged when another caller finds the flag
     * already set.
     */
    private AtomicReference<String> lockingThread = new AtomicReference<>();
    /**
     * Latches after the first immediate warning, so it fires at most once per item.
     */
    private boolean warnedImmediately=false;

    private static final String BOS_APM = "bos-apm";
    private static final String AUDIT_IGNORE_METHODS="audit.ignore.methods";

    public CostItem(String name,CostThreshold ct){
        this.name=name;
        this.ct=ct;
    }

    /**
     * 初始化CostItem，不含costs，times，maxCost数据
     * @param s 格式: name(String)=times(int),costs(long),maxCost(long),warnnigImmediately(boolean),throwException(boolean)
     */
    public static CostItem of(String s){
        Matcher m = pattern.matcher(s);
        if(m.matches()){
            String name=m.group(1);
            int times=Integer.parseInt(m.group(2).trim());
            long costs=Long.parseLong(m.group(3).trim());
            long maxCost=Long.parseLong(m.group(4).trim());
            boolean warnningImmediately=Boolean.parseBoolean(m.group(5).trim());
            boolean throwException=Boolean.parseBoolean(m.group(6).trim());
            // The three numbers become threshold limits, not statistics; the new item starts with
            // times, costs and maxCost at zero. Boolean.parseBoolean gives false for anything but
            // "true" in any case.
            return new CostItem(name, new CostThreshold(times, costs, maxCost, warnningImmediately, throwException));
        }else{
            throw new IllegalArgumentException(Resources.getString(BOS_APM, "CostItem_0", new Object[0])+s);
        }
    }

    Auditable cost(Object... params){
        // Start time is taken now; each run of the returned Auditable adds one sample of the
        // milliseconds elapsed since this call, so running it twice counts twice.
        long ts= System.currentTimeMillis();
        return ()->{
           cost(System.currentTimeMillis()-ts,params);
        };
    }

    /**
     * 更新耗时数据
     * 可更新项：times，costs，maxCost
     * @param ts 耗时
     * @param params 检测的参数
     */
    private void cost(long ts,Object... params){
        // Example: samples of 30 and then 50 ms give times 2, costs 80, maxCost 50.
        ++times;
        costs+=ts;
        if(maxCost<ts){
            maxCost=ts;
        }
        // true marks a live-timed sample, letting throwTrace log this item itself.
        checkCost(true,params);
    }

    //直接赋值
    void costDirect(int times, long costs, long maxCost, Object... params){
        // Replaces the totals instead of adding to them; passing false stops throwTrace from
        // calling Audit.logCost for this item.
        this.times=times;
        this.costs=costs;
        this.maxCost=maxCost;
        checkCost(false,params);
    }

    /**
     * 记录当前调用的堆栈及参数
     */
    private void checkCost(boolean logCostSelf,Object... params) {
        if(Audit.isLogDetail()) {
            // requireLock sits before the try, so a contention exception propagates and the
            // finally never clears the lock held by the other caller.
            requireLock();
            try {
                // The trace includes this class's own frames and line numbers, so the same path
                // reached from a different line gets a different key.
                StackTraceElement[] stes = Thread.currentThread().getStackTrace();
                if (isContainIgnoreMethod(stes)) {
                    // Returning here still releases the lock in finally, but it also skips the
                    // immediate-warning check below.
                    return;
                }
                //计算hash值
                String hash = String.valueOf(Arrays.hashCode(stes));
                Integer count = countMap.get(hash);
                if (count == null) {
                    count = 1;
                } else {
                    count++;
                }
                countMap.put(hash, count);
                // With the default outTimes of 1, every path is stored on its first hit; with 3,
                // on the third and each later hit, so the stored parameters are those of the
                // latest call.
                if (count.intValue() >= outTimes) {
                    // The frame loop starts at index 5, skipping the five innermost frames.
                    int len = stes.length;
                    int simpleCount = 0;
                    StringBuilder stackMsg=new StringBuilder();
                    StringBuilder param = new StringBuilder();
                    //自第六个堆栈开始
                    for (int i = 5; i < len; i++) {
                        //去掉括号中的文件信息，只保留行号
                        String stack=stes[i].toString();
                        int index=stack.lastIndexOf('(');
                        if(index != -1){
                            // "a.B.m(B.java:42)" becomes "a.B.m:42"; a frame without line
                            // information gets a negative number.
                            stack=stack.substring(0,index)+':'+stes[i].getLineNumber();
                        }
                        if(simpleCount < simpleTop){
                            param.append('\t').append(stack).append('\n');
                            simpleCount++;
                        }
                        stackMsg.append('\t').append(stack).append('\n');
                    }
                    // Line breaks in parameters become spaces, so the parameter text stays on one
                    // line.
                    param.append("\n\t").append(parameter2String(params).replace('\n',' ').replace('\r',' '));
                    outParamsMap.put(hash,param.toString());
                    outStackMsgMap.put(hash,stackMsg.toString());
                }
            } catch (Exception e) {
                // Any failure while collecting the stack is dropped, so auditing does not break
                // the audited call.
                DisCardUtil.discard();
            } finally {
                releaseLock();
            }
        }
        // Outside show-message mode, an item marked warnningImmediately is reported once, by the
        // first cost that takes it past a threshold.
        if (ct.isWarnningImmediately() && !warnedImmediately && !Audit.isShowMessageInsteadException()) {
            // getWarnning is empty unless a limit is exceeded and outParamsMap has entries, so
            // with detail logging off no immediate warning is raised.
            getWarnning().ifPresent(info -> {
                warnedImmediately = true;
                throwTrace(info.getMsg(), logCostSelf);
            });
        }
    }

    /**
     * 判断当前的堆栈中是否包含需要忽略的方法
     * @param stes 堆栈信息
     */
    private boolean isContainIgnoreMethod(StackTraceElement[] stes) {
        // Read on every check, so a changed property takes effect at once; each trimmed entry must
        // equal "class.method" of some frame exactly.
        String auditIgnoreMethods = System.getProperty(AUDIT_IGNORE_METHODS);
        if (StringUtils.isNotEmpty(auditIgnoreMethods)) {
            String[] ignoreMethodArr = auditIgnoreMethods.split(",");
            for (String ignoreMethod : ignoreMethodArr) {
                String tempStr = ignoreMethod.trim();
                for (StackTraceElement ste : stes) {
                    if (tempStr.equals(ste.getClassName() + "." + ste.getMethodName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    private void throwTrace(String msg,boolean logCostSelf){
        // The item is reported first; if that report did not already cover it, a live sample also
        // logs the item before the throw.
        boolean costItemReported = AuditLogger.report(this,msg);
        if(ct.isThrowException()){
            if(!costItemReported && logCostSelf && Audit.isLogCost()){
                Audit.logCost(this);
            }
            try {
                // The message, including the trace id, is built before the finally runs
                // Audit.reset, so the id is still available.
                throw new OverCostException("[traceId="+Audit.get().getTraceId()+"]"+msg);
            }finally {
                Audit.reset();
            }
        }
    }

    public String getName() {
        return name;
    }

    public int getTimes() {
        return times;
    }

    public long getCosts() {
        return costs;
    }

    public long getMaxCost() {
        return maxCost;
    }

    public CostThreshold getCostThreshold() {
        return ct;
    }

    @Override
    public String toString() {
        return "{name: " + name + ", times: " + times + ", costs: " + costs + ", maxCost: "
            + maxCost + "}";
    }

    /**
     * 用以单行输出日志提示
     */
    public String toSimpleString(){
        int N=25; //名称对齐的宽度
        StringBuilder sb=new StringBuilder(N);
        // Right-aligns names to 25 characters: a 10-character name gets 15 spaces, and a name of
        // 25 or more gets none.
        int n=N-name.length();
        for(int i=0;i<n;++i){
            sb.append(' ');
        }
        sb.append(name);
        sb.append(" times=").append(times).append(", costs=").append(costs).append(", maxCost=")
            .append(maxCost).append(", params=")
                .append(getDetail());
        return sb.toString();
    }

    public String getDetail(){
        // Checked before taking the lock, so an empty item needs no lock.
        if(outParamsMap.isEmpty()){
            return "";
        }
        final int LEN=80; //详细信息的最大长度
        String ps=null;
        requireLock();
        List<String> paramList=new ArrayList<>(outParamsMap.size());
        // Values come out in key order of the hash strings, not by frequency.
        for(Map.Entry<String,String> entry:outParamsMap.entrySet()){
            paramList.add(entry.getValue());
        }
        ps=paramList.toString();
        releaseLock();
        // Text up to 83 characters is kept whole; a 100-character list becomes its first 80
        // characters plus "...".
        if(ps.length() > LEN+3){
            ps=ps.substring(0,LEN)+"...";
        }
        return ps;
    }

    /**
     * 将监测的参数转换为字符串
     * @param params 监测的参数
     */
    String parameter2String(Object... params){
        // A null varargs array yields "".
        if(params != null){
            StringBuilder sb=new StringBuilder(64);
            int n=params.length;
            for(int j=0;j<n;++j){
                Object param=params[j];
                if(j > 0){
                    sb.append(',');
                }
                if(param != null && param.getClass().isArray()){
                    paramAppend(param,sb);
                }else{
                    sb.append(param);
                }
            }
            // Cut to Audit.getLogMaxSize characters, then "..." is added.
            if(sb.length() > Audit.getLogMaxSize()){
                sb.setLength(Audit.getLogMaxSize());
                sb.append("...");
            }
            return sb.toString();
        }else{
            return "";
        }
    }

    /**
     * 拼接数组参数的详细信息
     */
    private void paramAppend(Object p, StringBuilder sb) {
        int m=Array.getLength(p);
        for(int k=0;k<m;++k){
            if(k > 0){
                sb.append(',');
            }
            Object q=Array.get(p,k);
            if(q != null && q.getClass().isArray()){
                // Only one level is expanded: a nested array prints as a one-element list of its
                // default text, not its elements.
                sb.append(Collections.singletonList(q)); //只解析一层
            }else{
                sb.append(q);
            }
        }
    }

    /**
     * 分析是否超出阈值
     */
    Optional<WarnningInfo> getWarnning(){
        List<String> warnnings=fireWarnning();
        if(!warnnings.isEmpty()){
            StringBuilder sb=new StringBuilder();
            sb.append(AuditDesc.getCostItemNameDesc(name)).append(',');
            for(String s:warnnings){
                sb.append(s).append(',');
            }
            // If no call paths were counted, this plain text is the final message; otherwise
            // getWarnningInfo replaces it with the ranked version.
            WarnningInfo warnningInfo=new WarnningInfo(sb.toString());
            if(!countMap.isEmpty()){
                sb.append(Resources.getString(BOS_APM, "CostItem_2", new Object[0]));
                sb.append(Resources.getString(BOS_APM, "CostItem_10", new Object[0])
                        .replace("{{outTimes}}", String.valueOf(outTimes))
                        .replace("{{outTop}}", String.valueOf(outTop)));
                // getWarnningInfo removes the entries it ranks from countMap, so a second call sees
                // fewer call paths.
                warnningInfo=getWarnningInfo(sb);
            }
            if(outParamsMap.isEmpty()){//如果没有参数则不告警
                return Optional.empty();
            }
            return Optional.of(warnningInfo);
        }else{
            return Optional.empty();
        }
    }

    /* 获取告警信息*/
    private WarnningInfo getWarnningInfo(StringBuilder sb) {
        WarnningInfo warnInfo=new WarnningInfo("");
        if(!countMap.isEmpty()) {
            // Ranks at most outTop paths, for example 2 of 7 when outTop is 2.
            int top=countMap.size()>outTop?outTop:countMap.size();
            for(int i=0;i<top;++i){
                String maxKey=null;
                int maxCount=0;
                for(Map.Entry<String,Integer> entry:countMap.entrySet()){
                    int count=entry.getValue();
                    // Strict comparison means ties go to the first key in TreeMap order; with
                    // counts {a:3, b:5, c:5} and outTop 2, b then c are chosen.
                    if(count>maxCount){
                        maxCount=count;
                        maxKey=entry.getKey();
                    }
                }
                // Paths below outTimes add no text but are still removed from countMap below.
                if(maxCount >=outTimes){
                    sb.append("\n\t");
                    StringBuilder tempSb=new StringBuilder();
                    tempSb.append(Resources.getString(BOS_APM, "CostItem_3", new Object[0])).append(maxCount).append(
                        Resources.getString(BOS_APM, "CostItem_4", new Object[0]));
                    String param=outParamsMap.get(maxKey);
                    if(param != null){
                        tempSb.append(param);
                    }
                    // sb receives a copy of the current text, so the newline and stack added to
                    // tempSb below reach only the top-stack list.
                    sb.append(tempSb);
                    String stackMsg=outStackMsgMap.get(maxKey);
                    if(stackMsg != null){
                        tempSb.insert(0,"\n");
                        tempSb.append("\n").append(stackMsg);
                        warnInfo.addTopStackMsg(tempSb.toString());
                    }
                }
                countMap.remove(maxKey);
            }
        }
        warnInfo.setMsg(sb.toString());
        return warnInfo;
    }

    private List<String> fireWarnning(){
        List<String> ret=new ArrayList<>(3);
        // Limits are exceeded only when strictly greater; times equal to the limit gives no
        // warning. Each with* flag decides whether that limit applies.
        if(ct.withTimes() && times > ct.getTimes()){
            ret.add(String.format(kd.bos.util.resource.Resources.getString("访问次数超标(%s)","CostItem_5",BOS_APM,new Object[0]),times+">"+ ct.getTimes()));
        }
        if(ct.withCosts() && costs > ct.getCosts()){
            ret.add(String.format(kd.bos.util.resource.Resources.getString("累计耗时超标(%s)ms","CostItem_6",BOS_APM,new Object[0]),costs+">"+ ct.getCosts()));
        }
        if(ct.withMaxCost() && maxCost > ct.getMaxCost()){
            ret.add(String.format(kd.bos.util.resource.Resources.getString("单次最大耗时超标(%s)ms","CostItem_7",BOS_APM,new Object[0]),maxCost+">"+ ct.getMaxCost()));
        }
        return ret;
    }

    /**
     * 复制当前对象的name和阈值配置，统计数据不复制
     */
    CostItem copy(){
        // The new item shares the same threshold object.
        return new CostItem(name,ct);
    }

    boolean hasCost(){
        return times > 0 || costs > 0L || maxCost > 0L;
    }

    private void writeObject(ObjectOutputStream os) throws IOException {
        // Holding the lock keeps the maps from changing mid-write; readObject must read back in
        // exactly this order.
        requireLock();
        try {
            os.defaultWriteObject();
            os.writeUTF(name);
            os.writeInt(times);
            os.writeLong(costs);
            os.writeLong(maxCost);
            os.writeObject(countMap);
            os.writeObject(outParamsMap);
            os.writeObject(outStackMsgMap);
            os.writeObject(ct);
        } finally {
            releaseLock();
        }
    }

    private void readObject(ObjectInputStream is)
        throws IOException, ClassNotFoundException {
        is.defaultReadObject();
        name=is.readUTF();
        times=is.readInt();
        costs=is.readLong();
        maxCost=is.readLong();
        countMap=(TreeMap<String,Integer>)is.readObject();
        outParamsMap=(TreeMap<String,String>)is.readObject();
        outStackMsgMap=(TreeMap<String,String>)is.readObject();
        ct=(CostThreshold)is.readObject();
        // The lock is held during writeObject, so the default fields carry a set flag; a fresh
        // unlocked flag lets the restored item be used.
        locking=new AtomicBoolean();
    }

    private void requireLock(){
        // Not reentrant: a second acquisition from the same thread also throws.
        if(!locking.compareAndSet(false, true)){
            //需要保证当前监控的CostItem对象在一个线程中产生，若跨线程则抛出异常
            String message=Audit.getAudit_log_key()
                    + Resources.getString(BOS_APM, "CostItem_8", new Object[0])
                    + String.format(kd.bos.util.resource.Resources.getString("%s，请在新线程中修改：RequestContext.set(rc)-->RequestContext.copyAndSet(rc)", "CostItem_9", BOS_APM, new Object[0]), Thread.currentThread().getName());
            AuditLogger.log(message);
            // Logs the stored dump so the warning shows where the current holder took the lock.
            if(lockingThread != null&&lockingThread.get() != null){
            	log.warn(lockingThread.get());
            }
            RuntimeException exception = new RuntimeException(message);
            log.warn("当前获取锁的线程", exception);
            throw exception;
        }else{
            setLockingThreadDump();
        }
    }

    private void releaseLock(){
    	// Clears both the flag and the holder's dump.
    	locking.set(false);
    	if(lockingThread != null){
    	   lockingThread.set(null);
    	}
    }
    /**
     * Runs on every successful acquisition, recording the holder's thread name and full stack.
     */
    private void setLockingThreadDump() {
		if (this.lockingThread != null) {
			Thread currentThread = Thread.currentThread();
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("The thread holding the lock is: ").append(currentThread.getName()).append("\n");
			for (StackTraceElement element : currentThread.getStackTrace()) {
				stringBuilder.append(element.toString()).append("\n");
			}
			this.lockingThread.set(stringBuilder.toString());
		}
	}
}
