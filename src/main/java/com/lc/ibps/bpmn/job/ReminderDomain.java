/*
 * Reminder job. execute scans tasks with suspend state '1' whose definition and node have reminder
 * settings, and checks each setting against the reminders already sent. When a reminder is due, it
 * sends a notice to the task's candidates through BpmOperNotify.saveCascade. Past sends are
 * counted from BPM_OPER_NOTIFY by task id and a notify type of "reminder:" plus the setting id, so
 * that table is the only state carried between runs.
 */
package com.lc.ibps.bpmn.job;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.base.framework.repository.PoRowMapper;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.model.DefaultBpmIdentity;
import com.lc.ibps.bpmn.persistence.entity.BpmOperNotifyPo;
import com.lc.ibps.bpmn.persistence.entity.BpmOperNotifyRecerPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskReminderPo;
import com.lc.ibps.bpmn.repository.BpmOperNotifyRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskReminderRepository;

/**
 * 催办：运行中的任务所在节点有催办设置、且已到期时，给任务的候选人发一条催办通知（notifyType 为 reminder:设置 id）。
 * 到期：任务创建 relativeTime 分钟之后，距上次催办已过 interval 分钟（interval 为 0 时只催一次），未超过 times 次。
 */
@Component
public class ReminderDomain {

	@Resource
	private JdbcTemplate jdbcTemplate;
	@Resource
	private BpmTaskReminderRepository bpmTaskReminderRepository;
	@Resource
	private BpmTaskAssignRepository bpmTaskAssignRepository;
	@Resource
	private BpmOperNotifyRepository bpmOperNotifyRepository;
	@Resource
	private BpmIdentityExtractService bpmIdentityExtractService;

	/**
	 * All checks and sends of one run share one transaction.
	 */
	@Transactional
	public void execute() {
		// One timestamp is taken for the whole run, so every setting is judged against the same
		// moment.
		long now = System.currentTimeMillis();
		for (BpmTaskPo task : jdbcTemplate.query("SELECT T.* FROM BPM_TASK T WHERE T.SUSPEND_STATE_ = '1' AND EXISTS (SELECT 1 FROM BPM_TASK_REMINDER R"
				+ " WHERE R.PROC_DEF_ID_ = T.PROC_DEF_ID_ AND R.NODE_ID_ = T.NODE_ID_)", new PoRowMapper<BpmTaskPo>(BpmTaskPo.class))) {
			for (BpmTaskReminderPo reminder : bpmTaskReminderRepository.findByDefIdAndNodeId(task.getProcDefId(), task.getNodeId())) {
				String type = "reminder:" + reminder.getId();
				// COUNT gives how many reminders have been sent; MAX gives the last send time,
				// which is null when none has been sent.
				Map<String, Object> sent = jdbcTemplate.queryForMap("SELECT COUNT(*) AS TIMES, MAX(CREATE_TIME_) AS LAST FROM BPM_OPER_NOTIFY WHERE TASK_ID_ = ? AND NOTIFY_TYPE_ = ?",
						task.getId(), type);
				int times = ((Number) sent.get("TIMES")).intValue();
				// Example: a task created at 10:00 with relativeTime 30 is first due at 10:30;
				// after a send at 10:30 with interval 15, the next is due at 10:45.
				long due = sent.get("LAST") == null ? task.getCreateTime().getTime() + minutes(reminder.getRelativeTime())
						: ((Date) sent.get("LAST")).getTime() + minutes(reminder.getInterval());
				// After the first send, further reminders are allowed only when the interval is
				// positive.
				boolean more = times == 0 || reminder.getInterval() != null && reminder.getInterval() > 0;
				// A times value that is null or at most 0 means no cap; with times 3, sending
				// stops once three reminders exist.
				if (now >= due && more && (reminder.getTimes() == null || reminder.getTimes() <= 0 || times < reminder.getTimes())) {
					remind(task, reminder, type);
				}
			}
		}
	}

	private static long minutes(Integer minutes) {
		// Null counts as zero, so a null relativeTime makes the first reminder due as soon as the
		// task is created.
		return (minutes == null ? 0 : minutes) * 60000L;
	}

	private void remind(BpmTaskPo task, BpmTaskReminderPo reminder, String type) {
		List<BpmIdentity> identities = new ArrayList<BpmIdentity>();
		// Each candidate in BPM_TASK_ASSIGN becomes an identity for user extraction.
		for (BpmTaskAssignPo assign : bpmTaskAssignRepository.getByTask(task.getId())) {
			DefaultBpmIdentity identity = new DefaultBpmIdentity();
			identity.setId(assign.getExecutor());
			identity.setType(assign.getType());
			identities.add(identity);
		}
		BpmOperNotifyPo notify = new BpmOperNotifyPo();
		notify.setProcDefId(task.getProcDefId());
		notify.setProcInstId(task.getProcInstId());
		notify.setTaskId(task.getId());
		notify.setNodeId(task.getNodeId());
		notify.setSubject("【催办】" + task.getSubject());
		// A null content falls back to a default text that names the task.
		notify.setContent(reminder.getContent() == null ? "请尽快处理任务【" + task.getName() + "】" : reminder.getContent());
		notify.setNotifyType(type);
		notify.setCreateTime(new Date());
		List<BpmOperNotifyRecerPo> recers = new ArrayList<BpmOperNotifyRecerPo>();
		// Only the id of each extracted user becomes a receiver.
		for (Map<String, String> user : bpmIdentityExtractService.extractUser(identities)) {
			BpmOperNotifyRecerPo recer = new BpmOperNotifyRecerPo();
			recer.setRecerId(user.get("id"));
			recers.add(recer);
		}
		notify.setRecers(recers);
		bpmOperNotifyRepository.newInstance(notify).saveCascade();
	}
}
