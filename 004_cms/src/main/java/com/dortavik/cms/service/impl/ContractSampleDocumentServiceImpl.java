/*
 * Builds and stores a record, per client contract, that lists sample files for the contract's
 * required documents. get returns the stored record for a contract code or creates one the first
 * time; upsert rebuilds the list, but only for eligible service types. Both build their entries
 * through doCreate, which matches the contract's document attributes by sequence and calls build
 * to copy each file into the shared S3 bucket. createTask only queues a schedule task whose
 * payload is the contract code.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.dtos.ContractDocumentDTO;
import com.dortavik.cms.entity.mongo.ContractSampleDocument;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.ClientContractAttribute;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.repository.mongo.ContractSampleDocumentRepository;
import com.dortavik.cms.service.ContractSampleDocumentService;
import com.dortavik.cms.service.DocumentsUploadService;
import com.dortavik.distributed.annotation.Lock;
import com.dortavik.distributed.annotation.Locks;
import com.dortavik.distributed.enums.LockNamespace;
import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.enums.TaskType;
import com.dortavik.finance.service.s3.IS3Service;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.assertj.core.util.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ContractSampleDocumentServiceImpl implements ContractSampleDocumentService {

	@Autowired
	private ContractSampleDocumentRepository contractSampleDocumentRepository;

	@Autowired
	private DocumentsUploadService documentsUploadService;

	@Autowired
	private IS3Service s3Service;

	/**
	 * Target bucket for the copied sample files, read from the shared.s3.bucket property.
	 */
	@Value("${shared.s3.bucket}")
	private String sharedBucket;

	private static final String pilotAppSharedFolder = "pilotApp";
	/**
	 * Joins folder, contract code and file name into an object key, e.g. pilotApp/C1/a.pdf for
	 * contract C1 and file a.pdf.
	 */
	private static final String documentNameFormat = "%s/%s/%s";

	@Autowired
	private ScheduleTaskService scheduleTaskService;

	private static final Logger log = LoggerFactory.getLogger(ContractSampleDocumentServiceImpl.class);

	/**
	 * Both get and upsert take a lock in the same namespace, keyed by the contract's code
	 * (args[0].code).
	 */
	@Override
	@Locks(@Lock(ns = LockNamespace.CONTRACT_SAMPLE_DOCUMENT, key = "#{#args[0].code}"))
	public ContractSampleDocument get(ClientContract clientContract) {
		ContractSampleDocument contractSampleDocument = contractSampleDocumentRepository
				.findByContractCode(clientContract.getCode());
		if (contractSampleDocument != null) {
			return contractSampleDocument;
		} else {
			log.info("Contract Sample Document not found for contract {}. Creating.", clientContract.getCode());
			contractSampleDocument = new ContractSampleDocument();
			contractSampleDocument.setContractCode(clientContract.getCode());
			// A new record starts at version 0. Its documents come from doCreate before the first
			// save, so one failed copy means nothing is saved.
			contractSampleDocument.setVersion(0L);
			contractSampleDocument.setDocuments(doCreate(clientContract));
			return contractSampleDocumentRepository.save(contractSampleDocument);
		}
	}

	@Override
	@Locks(@Lock(ns = LockNamespace.CONTRACT_SAMPLE_DOCUMENT, key = "#{#args[0].code}"))
	public void upsert(ClientContract clientContract) {

		// Contracts of other service types return here before the repository is read or anything
		// is written.
		if (!eligibleServiceTypes.contains(clientContract.getServiceType())) {
			log.info("Contract {} does not belong to eligible service type. Aborting", clientContract.getCode());
			return;
		}

		ContractSampleDocument contractSampleDocument = contractSampleDocumentRepository
				.findByContractCode(clientContract.getCode());

		if (contractSampleDocument == null) {
			contractSampleDocument = new ContractSampleDocument();
			contractSampleDocument.setContractCode(clientContract.getCode());
			contractSampleDocument.setDocuments(Lists.newArrayList());
			contractSampleDocument.setVersion(0L);
		}

		log.info("Upserting contract sample document for contract {}", clientContract.getCode());

		// The existing list is emptied and then replaced by a freshly built one, so stale entries
		// never survive a rebuild.
		contractSampleDocument.getDocuments().clear();
		contractSampleDocument.setDocuments(doCreate(clientContract));
		contractSampleDocumentRepository.save(contractSampleDocument);
	}

	/**
	 * Stores nothing itself. It only hands a CONTRACT_SAMPLE_DOCUMENT_ACCUMULATOR task, with the
	 * contract code as payload, to scheduleTaskService.
	 */
	@Override
	public void createTask(String contractCode) {

		log.info("Creating Task {} for contract {}",
				TaskType.CONTRACT_SAMPLE_DOCUMENT_ACCUMULATOR, contractCode);

		ScheduleTask scheduledTask = new ScheduleTask();
		scheduledTask.setTaskType(TaskType.CONTRACT_SAMPLE_DOCUMENT_ACCUMULATOR);
		scheduledTask.setHandlerClass("contractSampleDocumentAccumulator");
		scheduledTask.setPayload(contractCode);
		scheduleTaskService.create(scheduledTask);
	}

	/**
	 * Attributes that share a sequence number describe the same document. If two attributes have
	 * the same name and sequence, the later one overwrites the earlier. Entries come out in
	 * HashMap iteration order, not attribute order.
	 */
	private List<ContractDocumentDTO> doCreate(ClientContract clientContract) {

		// Group the document attributes by their sequence so each document's parts can be matched up
		Map<Integer, ClientContractAttribute> documentNameMap = new HashMap<>();
		Map<Integer, ClientContractAttribute> sourceMap = new HashMap<>();
		Map<Integer, ClientContractAttribute> fileHashMap = new HashMap<>();
		Map<Integer, ClientContractAttribute> fileNameMap = new HashMap<>();
		clientContract.getAttributes().forEach(attribute -> {
			switch (attribute.getName()) {
			case "ARRAY_FIELD|DOCUMENTS_REQUIRED|NAME":
				documentNameMap.put(attribute.getSequence(), attribute);
				break;
			case "ARRAY_FIELD|DOCUMENTS_REQUIRED|FILE_HASH":
				fileHashMap.put(attribute.getSequence(), attribute);
				break;
			case "ARRAY_FIELD|DOCUMENTS_REQUIRED|FILE_NAME":
				fileNameMap.put(attribute.getSequence(), attribute);
				break;
			case "ARRAY_FIELD|DOCUMENTS_REQUIRED|DOCUMENT_SOURCE":
				sourceMap.put(attribute.getSequence(), attribute);
				break;
			default:
				break;
			}
		});

		// A contract with no NAME attributes yields an empty list, never null.
		if (MapUtils.isEmpty(documentNameMap)) {
			return new ArrayList<>();
		}

		List<ContractDocumentDTO> contractDocumentDTOs = new ArrayList<>();
		documentNameMap.forEach((sequence, documentName) -> {
			// A name is used only if hash, file name and source all exist at its sequence. For
			// example, if names sit at sequences 1 and 2 but only sequence 1 has a FILE_HASH, one
			// entry is built and a warning is logged for sequence 2.
			if (fileHashMap.containsKey(sequence) &&
					fileNameMap.containsKey(sequence) && sourceMap.containsKey(sequence)) {
				contractDocumentDTOs.add(build(clientContract.getCode(),
						documentName.getValue(), fileHashMap.get(sequence),
						fileNameMap.get(sequence), sourceMap.get(sequence)));
			} else {
				log.warn("File Hash or File Name or Source missing for contract {} document {}",
						clientContract.getCode(), documentName.getValue());
			}
		});

		return contractDocumentDTOs;
	}

	/**
	 * Name and source are copied as given. The sample URL is whatever uploadFile returns for the
	 * copied file.
	 */
	private ContractDocumentDTO build(String contractCode, String documentName,
									  ClientContractAttribute fileHash,
									  ClientContractAttribute fileName,
									  ClientContractAttribute source) {

		ContractDocumentDTO contractDocumentDTO = new ContractDocumentDTO();
		contractDocumentDTO.setDocumentName(documentName);
		contractDocumentDTO.setDocumentSource(source.getValue());

		try {
			// Copy the supporting document into the shared bucket and keep its URL as the sample
			byte[] byteArray = documentsUploadService
					.getCMSSupportingDocumentFromS3WithFileHash(fileHash.getValue());
			InputStream inputStream = new ByteArrayInputStream(byteArray);
			String url = s3Service.uploadFile(sharedBucket, inputStream,
					String.format(documentNameFormat, pilotAppSharedFolder,
							contractCode, fileName.getValue())).toString();
			contractDocumentDTO.setDocumentSample(url);
		} catch (Exception e) {
			log.info("Error copying document {} for contract {}. Error - {}",
					documentName, contractCode, e);
			// Any failure, whether in the fetch by hash or in the upload, becomes a CMSException
			// naming the contract. It ends the whole doCreate run, not just this one document.
			throw new CMSException("Could not create sample documents for contract " + contractCode);
		}

		return contractDocumentDTO;
	}
}
