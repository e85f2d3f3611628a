-- Data the service needs (runs at every start after schema.sql; rows are added only where missing).

-- Mail templates read by code (EmailTemplateService.getByCode). Subject and body hold ${expression}
-- placeholders, evaluated over the parameter map the notification service passes.
INSERT INTO `email_template` (`code`, `subject`, `body`, `from_email`, `reply_to_email_list`, `is_active`,
  `created_timestamp`, `updated_timestamp`)
SELECT t.code, t.subject, t.body, 'cms-noreply@localhost', NULL, 1, UNIX_TIMESTAMP() * 1000, UNIX_TIMESTAMP() * 1000
FROM (
  SELECT 'CLIENT_CREATED' AS code,
    'Client ${client.name} (${client.code}) submitted for approval' AS subject,
    '<p>Client ${client.name} (${client.code}) of parent ${parentClient?.name} was created by ${createdBy?.firstName} ${createdBy?.lastName} (${createdBy?.email}) and is pending approval.</p>' AS body
  UNION ALL SELECT 'CLIENT_APPROVED',
    'Client ${client.name} (${client.code}) approved',
    '<p>Client ${client.name} (${client.code}) of parent ${parentClient?.name} was approved by ${userContext?.email}.</p><p>Comment: ${comment}</p>'
  UNION ALL SELECT 'CLIENT_REJECTED',
    'Client ${client.name} (${client.code}) rejected',
    '<p>Client ${client.name} (${client.code}) of parent ${parentClient?.name} was rejected by ${userContext?.email}.</p><p>Comment: ${comment}</p>'
  UNION ALL SELECT 'CLIENT_INACTIVATED',
    'Client ${client.name} (${client.code}) inactivated',
    '<p>Client ${client.name} (${client.code}) of parent ${parentClient?.name} was inactivated by ${userContext?.email}.</p><p>Comment: ${comment}</p>'
  UNION ALL SELECT 'CLIENT_STATUS_UPDATE_PENDING_VP',
    'Client ${client.name} (${client.code}) pending approval',
    '<p>Client ${client.name} (${client.code}) of parent ${parentClient?.name}, created by ${createdBy?.email}, is still pending approval. Please review it.</p>'
  UNION ALL SELECT 'CLIENT_STATUS_UPDATE_PENDING_CFO',
    'Escalation: client ${client.name} (${client.code}) still pending approval',
    '<p>Client ${client.name} (${client.code}) of parent ${parentClient?.name}, created by ${createdBy?.email}, is still pending approval. Please review it.</p>'
  UNION ALL SELECT 'CONTRACT_ACTIVATED',
    'Contract ${contract.code} of ${client?.name} is active',
    '<p>Contract ${contract.code} (${serviceTypeMap[contract.serviceType.name()]}) of client ${client?.name} is now ${statusLabelMap[contract.status.name()]}.</p><p><a href="${hostName}">Open CMS</a></p>'
  UNION ALL SELECT 'CONTRACT_APPROVED',
    'Contract ${contract.code} of ${client?.name} approved',
    '<p>Contract ${contract.code} (${serviceTypeMap[contract.serviceType.name()]}) of client ${client?.name} is now ${statusLabelMap[contract.status.name()]}.</p><p><a href="${hostName}">Open CMS</a></p>'
  UNION ALL SELECT 'CONTRACT_PENDING_FINANCE',
    'Contract ${contract.code} of ${client?.name} pending finance approval',
    '<p>Contract ${contract.code} (${serviceTypeMap[contract.serviceType.name()]}) of client ${client?.name}, created by ${createdBy?.email}, is ${statusLabelMap[contract.status.name()]}.</p><p><a href="${hostName}">Open CMS</a></p>'
  UNION ALL SELECT 'CONTRACT_PENDING_BD',
    'Contract ${contract.code} of ${client?.name} pending BD approval',
    '<p>Contract ${contract.code} (${serviceTypeMap[contract.serviceType.name()]}) of client ${client?.name}, created by ${createdBy?.email}, is ${statusLabelMap[contract.status.name()]}.</p><p><a href="${hostName}">Open CMS</a></p>'
  UNION ALL SELECT 'CONTRACT_FINANCE_REJECTED',
    'Contract ${contract.code} of ${client?.name} rejected',
    '<p>Contract ${contract.code} of client ${client?.name} was rejected by ${activityLogs.$[true]?.createdBy}.</p><p>Remarks: ${activityLogs.$[true]?.remarks}</p><p><a href="${hostName}">Open CMS</a></p>'
  UNION ALL SELECT 'CONTRACT_RCS_APPROVED',
    'Contract ${contract.code} of ${client?.name} approved: RCS details',
    '<p>Contract ${contract.code} (${serviceTypeMap[contract.serviceType.name()]}) by ${createdByEmail}, approved by ${bdApproverEmail} and ${financeApproverEmail}.</p><p>RCS: ${rcsAttributesMap}</p>'
  UNION ALL SELECT 'CONTRACT_EXPIRY_APPROACHING',
    '${alertType} alert: contract ${contract.code} of ${client?.name} expires ${daysToExpiry}',
    '<p>Contract ${contract.code} (${serviceTypeMap[contract.serviceType.name()]}) of client ${client?.name} expires ${daysToExpiry}, on ${contract.expiryTimestamp?.toString(''dd-MM-yyyy'')}.</p><p><a href="${hostName}">Open CMS</a></p>'
  UNION ALL SELECT 'CONTRACT_ESCALATION_TAT1',
    'Contract ${contract.code} of ${client?.name} pending approval',
    '<p>Contract ${contract.code} of client ${client?.name}, created by ${createdBy?.email}, is ${statusLabelMap[contract.status.name()]} since ${contract.updatedTimestamp?.toString(''dd-MM-yyyy HH:mm'')}.</p><p><a href="${hostName}">Open CMS</a></p>'
  UNION ALL SELECT 'CONTRACT_ESCALATION_TAT2',
    'Escalation: contract ${contract.code} of ${client?.name} still pending approval',
    '<p>Contract ${contract.code} of client ${client?.name}, created by ${createdBy?.email}, is ${statusLabelMap[contract.status.name()]} since ${contract.updatedTimestamp?.toString(''dd-MM-yyyy HH:mm'')}.</p><p><a href="${hostName}">Open CMS</a></p>'
  UNION ALL SELECT 'MICRO_MARKET_ACTIVATED',
    'Micro market ${microMarket.code} is active',
    '<p>Micro market ${microMarket.code} (${microMarket.zoomMMCode}, ${microMarket.serviceType?.str}), created by ${createdBy?.email}, is now ${statusLabelMap[microMarket.status.name()]}.</p>'
  UNION ALL SELECT 'MICRO_MARKET_APPROVED',
    'Micro market ${microMarket.code} approved',
    '<p>Micro market ${microMarket.code} (${microMarket.zoomMMCode}, ${microMarket.serviceType?.str}), created by ${createdBy?.email}, is now ${statusLabelMap[microMarket.status.name()]}.</p>'
  UNION ALL SELECT 'MICRO_MARKET_PENDING_FINANCE',
    'Micro market ${microMarket.code} pending finance approval',
    '<p>Micro market ${microMarket.code} (${microMarket.zoomMMCode}, ${microMarket.serviceType?.str}), created by ${createdBy?.email}, is ${statusLabelMap[microMarket.status.name()]}.</p>'
  UNION ALL SELECT 'MICRO_MARKET_FINANCE_REJECTED',
    'Micro market ${microMarket.code} rejected',
    '<p>Micro market ${microMarket.code} (${microMarket.zoomMMCode}) was rejected by ${activityLogs.$[true]?.createdBy}.</p><p>Remarks: ${activityLogs.$[true]?.remarks}</p>'
  UNION ALL SELECT 'MICRO_MARKET_EXPIRED',
    'Micro market ${microMarket.code} expired',
    '<p>Micro market ${microMarket.code} (${microMarket.zoomMMCode}, ${microMarket.serviceType?.str}), created by ${createdBy?.email}, is now ${statusLabelMap[microMarket.status.name()]}.</p>'
  UNION ALL SELECT 'MICRO_MARKET_EXPIRY_APPROACHING',
    '${alertType} alert: micro market ${microMarket.code} expires ${daysToExpiry}',
    '<p>Micro market ${microMarket.code} (${microMarket.zoomMMCode}, ${microMarket.serviceType?.str}) expires ${daysToExpiry}, on ${new org.joda.time.DateTime(microMarket.expiryDate).toString(''dd-MM-yyyy'')}.</p>'
  UNION ALL SELECT 'MICROMARKET_ESCALATION_TAT1',
    'Micro market ${microMarket.code} pending approval',
    '<p>Micro market ${microMarket.code} (${microMarket.zoomMMCode}) is ${statusLabelMap[microMarket.status.name()]} since ${microMarket.updatedTimestamp?.toString(''dd-MM-yyyy HH:mm'')}. Please review it.</p>'
  UNION ALL SELECT 'CONTRACT_ROUTE_APPROVED',
    'Route ${primeContractRoute.code} of contract ${clientContract.code} approved',
    '<p>Route ${routeDetail} (${primeContractRoute.code}) of contract ${clientContract.code} (${serviceType}), client ${client?.name}, is now ${primeContractRoute.status.str}.</p><p><a href="${hostName}">Open CMS</a></p>'
  UNION ALL SELECT 'CONTRACT_ROUTE_PENDING_FINANCE',
    'Route ${primeContractRoute.code} of contract ${clientContract.code} pending finance approval',
    '<p>Route ${routeDetail} (${primeContractRoute.code}) of contract ${clientContract.code} (${serviceType}), by ${createdBy?.email}, is ${primeContractRoute.status.str}.</p><p><a href="${hostName}">Open CMS</a></p>'
  UNION ALL SELECT 'CONTRACT_ROUTE_PENDING_BD',
    'Route ${primeContractRoute.code} of contract ${clientContract.code} pending BD approval',
    '<p>Route ${routeDetail} (${primeContractRoute.code}) of contract ${clientContract.code} (${serviceType}), by ${createdBy?.email}, is ${primeContractRoute.status.str}.</p><p><a href="${hostName}">Open CMS</a></p>'
  UNION ALL SELECT 'CONTRACT_ROUTE_FINANCE_REJECTED',
    'Route ${primeContractRoute.code} of contract ${clientContract.code} rejected',
    '<p>Route ${routeDetail} (${primeContractRoute.code}) of contract ${clientContract.code} was rejected by ${activityLogs.$[true]?.createdBy}.</p><p>Remarks: ${activityLogs.$[true]?.remarks}</p>'
  UNION ALL SELECT 'CONTRACT_ROUTE_ACTIVATED',
    'Route ${primeContractRoute.code} of contract ${clientContract.code} is active',
    '<p>Route ${routeDetail} (${primeContractRoute.code}) of contract ${clientContract.code} (${serviceType}), client ${client?.name}, is now ${primeContractRoute.status.str}.</p><p><a href="${hostName}">Open CMS</a></p>'
  UNION ALL SELECT 'CONTRACT_ROUTE_EXPIRY_APPROACHING',
    '${alertType} alert: route ${primeContractRoute.code} of contract ${clientContract.code} expires ${daysToExpiry}',
    '<p>Route ${routeDetail} (${primeContractRoute.code}) of contract ${clientContract.code} (${serviceType}) expires ${daysToExpiry}, on ${primeContractRoute.routeExpiryDate?.toString(''dd-MM-yyyy'')}.</p>'
  UNION ALL SELECT 'CONTRACT_ROUTE_ESCALATION_TAT1',
    'Route ${primeContractRoute.code} of contract ${clientContract.code} pending approval',
    '<p>Route ${routeDetail} (${primeContractRoute.code}) of contract ${clientContract.code} (${serviceType}), by ${createdBy?.email}, is ${primeContractRoute.status.str}.</p><p><a href="${hostName}">Open CMS</a></p>'
  UNION ALL SELECT 'CONTRACT_ROUTE_ESCALATION_TAT2',
    'Escalation: route ${primeContractRoute.code} of contract ${clientContract.code} still pending approval',
    '<p>Route ${routeDetail} (${primeContractRoute.code}) of contract ${clientContract.code} (${serviceType}), by ${createdBy?.email}, is ${primeContractRoute.status.str}.</p><p><a href="${hostName}">Open CMS</a></p>'
) t
WHERE NOT EXISTS (SELECT 1 FROM `email_template` e WHERE e.`code` = t.code);
