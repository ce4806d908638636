/*
 * Checks ServiceHelper against the local HTTP service that PhoneHost starts, whose replies come
 * from stubs/service.properties.
 */
package zed.toneroom.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PhoneHost;
import zed.toneroom.SMS.SmsProcResponse;

@RunWith(RobolectricTestRunner.class)
public class ServiceHelperTest {

	@Test
	public void smsReplyIsReadFromServiceXml() throws Exception {
		// Any path containing /sms/ gets the same reply built from the sms.* properties, so the
		// number, code and text here do not shape the answer.
		SmsProcResponse reply = ServiceHelper.getInstance().getProcessedSmsMessageFromServer(
				PhoneHost.service().root() + "/RESTUserManagement.svc/sms/5550100001/333/hello world");
		assertEquals("0", reply.getResponseCode());
		assertEquals("/Manage/MyRingtones", reply.getActionUrl());
		assertEquals("Your ringtone is ready.", reply.getBody());
		assertEquals("Tone Room", reply.getTitle());
	}

	@Test
	public void failedConfigDataFetchThrowsRatherThanGivingNoData() throws Exception {
		// No branch of the server matches /nothing, so it answers 404.
		String missing = PhoneHost.service().root() + "/nothing";
		assertThrows(FileNotFoundException.class, () -> ServiceHelper.getInstance().getConfigDataFromServer(missing));
	}
}
