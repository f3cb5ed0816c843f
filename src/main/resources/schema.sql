-- Route configuration. The classifylocator row whose code is 'posserver' holds the health-check
-- URLs: remoteURL (the cloud, probed at remoteURL/portal/) and marketURL (the front machine).
CREATE TABLE IF NOT EXISTS classifylocator (
    classifyID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    code VARCHAR(64) NOT NULL,
    path VARCHAR(255),
    localURL VARCHAR(255),
    remoteURL VARCHAR(255),
    marketURL VARCHAR(255),
    marketTag VARCHAR(8)
);

CREATE TABLE IF NOT EXISTS routelocator (
    methodName VARCHAR(128) NOT NULL PRIMARY KEY,
    classifyID INT,
    firstPriority INT,
    entryPoint INT,
    connectTimeout INT,
    readTimeout INT,
    orderCustomer VARCHAR(128),
    posModeFlag INT NOT NULL DEFAULT 1
);
